/*
 * A started handler that takes a subscription object and ignores it.
 */
package com.lanratec.eid.sdk.requests

internal object OnStartedCallback : (UbqSubscribe) -> Unit {
    override fun invoke(subscribe: UbqSubscribe) {
        // Do nothing
    }
}
