/*
 * A no-op function that takes a UbqResetPin and changes nothing on it.
 */
package com.lanratec.eid.sdk.requests

object ClearPinDataAction : Function1<UbqResetPin, Unit> {
    override fun invoke(request: UbqResetPin) {
        // nothing to do
    }
}
