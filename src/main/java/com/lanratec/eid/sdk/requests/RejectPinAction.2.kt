package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.utils.Pair

/**
 * Wraps a Rejectable as a function; invoking it forwards the reason to reject.
 */
class RejectPinAction(private val pin: Rejectable<Pair<String, String>, RejectionReason>) :
         Function1<RejectionReason, Unit> {
    override fun invoke(reason: RejectionReason) {
        pin.reject(reason)
    }
}
