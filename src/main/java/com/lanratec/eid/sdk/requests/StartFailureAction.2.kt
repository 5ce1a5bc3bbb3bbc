package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * Ignores the start failure it receives; nothing is changed or logged.
 */
object StartFailureAction : Function1<UbqSdkException, Unit> {
    override fun invoke(p1: UbqSdkException) {
        // nothing to do
    }
}
