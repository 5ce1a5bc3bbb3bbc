package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.utils.Pair

/**
 * Rejects the pending pin pair with the given reason.
 */
internal class RejectPinAction (
    private val pin: Rejectable<Pair<String?, String?>, RejectionReason?>
) : (RejectionReason) -> Unit {

    override fun invoke(reason: RejectionReason) {
        // The reason passed here is never null, though Rejectable also accepts a null reason.
        pin.reject(reason)
    }
}
