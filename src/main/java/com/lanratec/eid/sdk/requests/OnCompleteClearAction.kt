package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.PinWithBiometrics
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason

/**
 * Action to clear resources.
 *
 */
internal class OnCompleteClearAction(
    private val owner: UbqAddBiometrics,
    private val rejectable: Rejectable<PinWithBiometrics, RejectionReason>
) : () -> Unit {

    /**
     * Set [rejectable] with the input PIN, then clear data and resources.
     */
    override fun invoke() {
        // Capture the PIN first, because it is set to null a few lines below.
        val pin = owner.pin
        // The second value is always an empty string here.
        rejectable.set(PinWithBiometrics(pin, ""))
        owner.clearInput()
        owner.pin = null
        owner.handleRejectionReason = null
    }

}
