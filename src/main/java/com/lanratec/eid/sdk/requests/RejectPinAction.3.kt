package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.PinWithBiometrics
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason

class RejectPinAction(
    private val pin: Rejectable<PinWithBiometrics, RejectionReason>
) : Function1<RejectionReason, Unit> {
    /**
     * Hands the reason straight to the pending PIN request, declining it.
     */
    override fun invoke(reason: RejectionReason) {
        pin.reject(reason)
    }
}
