package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.PinWithBiometrics
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason

/**
 * Action to reject rejectable object.
 *
 */
internal class OnCompleteRejectAction(
    private val rejectable: Rejectable<PinWithBiometrics, RejectionReason>
) : (RejectionReason) -> Unit {

    /**
     * Reject [rejectable].
     *
     * @param reason rejection reason
     */
    override fun invoke(reason: RejectionReason) {
        // The reason is passed through unchanged; this action adds no handling of its own around
        // the rejection.
        rejectable.reject(reason)
    }

}
