package com.lanratec.eid.sdk.requests

/**
 * No-op action run with the change pin request when its data is cleared.
 */
internal object ClearDataPinAction: (UbqChangePin) -> Unit {
    /**
     * Ignores the pin, so invoking this has no effect.
     */
    override fun invoke(pin: UbqChangePin) { }
}
