package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * Error callback used when starting fails; it does nothing.
 */
class OnStartFailureCallback : Function1<UbqSdkException, Unit> {
    /**
     * Implements Function1 so it can be passed where a (UbqSdkException) -> Unit callback is
     * expected.
     */
    override fun invoke(exception: UbqSdkException) {
        // Nothing to do.
    }
}
