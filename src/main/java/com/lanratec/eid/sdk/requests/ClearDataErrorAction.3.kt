package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.exceptions.UbqSdkException

/**
 * Ignores the exception it receives, so errors routed here are dropped without logging.
 */
object ClearDataErrorAction : Function1<UbqSdkException, Unit> {
    override fun invoke(p1: UbqSdkException) {
        // nothing to do
    }
}
