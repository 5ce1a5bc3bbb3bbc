package com.lanratec.eid.sdk.requests

/**
 * No-op started callback; the UbqResetPin argument is neither read nor kept.
 */
object StartedAction : Function1<UbqResetPin, Unit> {
    override fun invoke(p1: UbqResetPin) {
        // nothing to do
    }
}
