package com.lanratec.eid.sdk.requests

/**
 * No-op action run with the change pin request once it has started.
 */
internal object StartedAction: (UbqChangePin) -> Unit {
    /**
     * Ignores the pin, so invoking this has no effect.
     */
    override fun invoke(pin: UbqChangePin) { }
}
