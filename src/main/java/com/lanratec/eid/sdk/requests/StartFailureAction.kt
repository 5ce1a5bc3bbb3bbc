package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * No-op action run with the error when starting the pin change fails.
 */
internal object StartFailureAction: (UbqSdkException) -> Unit {
    /**
     * Ignores the error, so invoking this has no effect.
     */
    override fun invoke(error: UbqSdkException) { }
}
