/*
 * Passes the transaction's PIN, key identifier and signature to the rejectable as one
 * PinWithBiometrics, then wipes the input and those values from the transaction.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.backend.processors.PinWithBiometrics
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.utils.BackendLogger
import com.lanratec.eid.sdk.utils.ashexstring

internal class SetPinAction(
    private val transaction: UbqTransaction,
    private val rejectable: Rejectable<PinWithBiometrics, RejectionReason>
) : Function0<Unit> {
    override fun invoke() {
        // Logs the key identifier and signature as hex, and either may be null.
        BackendLogger.d(
            "keyIdentifier: %s, signature: %s",
            transaction.keyIdentifier?.ashexstring,
            transaction.signature?.ashexstring
        )
        rejectable.set(
            PinWithBiometrics(
                transaction.pin,
                "",
                transaction.keyIdentifier,
                transaction.signature
            )
        )
        // Clearing runs only after set, so the rejectable receives the values first and the
        // transaction keeps none of them afterwards.
        transaction.clearInput()
        transaction.pin = null
        transaction.handleRejectionReason = null
        transaction.keyIdentifier = null
        transaction.signature = null
    }
}
