/*
 * A completion handler that accepts a subscription object and ignores it.
 */
package com.lanratec.eid.sdk.requests

internal object OnCompleteCallback : (UbqSubscribe) -> Unit {
    override fun invoke(subscribe: UbqSubscribe) {
        // Do nothing
    }
}
