/*
 * Checks the format of typed codes: each constant carries the digit counts it accepts, and the
 * companion's checks throw on a mismatch and return nothing otherwise.
 */
package com.lanratec.eid.sdk.enums

import com.lanratec.eid.sdk.backend.channels.RegistrationTask
import com.lanratec.eid.sdk.backend.processors.UnlockRequestProcessor
import com.lanratec.eid.sdk.backend.protocols.IdentifyTask
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.InvalidPukException

/**
 * The codes a user types in, by the digit counts each may have: a registration code, and a login
 * code, short or long-lived.
 */
enum class EntryCodes(private vararg val lengths: Int) {
    SUBSCRIBE(RegistrationTask.REG_NONCE_LENGTH),
    /**
     * Either of two lengths passes for IDENTIFY, so short and long-lived codes share one check.
     */
    IDENTIFY(IdentifyTask.NONCE_LENGTH, IdentifyTask.NONCE_LENGTH_LONG_LIVED);

    companion object {
        /** The PUK's digit count. */
        private const val PUK_LENGTH = UnlockRequestProcessor.PUK_LENGTH

        /**
         * @throws InvalidPukException unless the PUK is exactly [PUK_LENGTH] digits
         */
        fun hasValidPukFormat(puk: String) {
            // matches needs the whole string to fit, so one extra character or a non-digit fails.
            if (!puk.matches(Regex("\\d{$PUK_LENGTH}"))) {
                throw InvalidPukException("PUK must have $PUK_LENGTH digits")
            }
        }

        /**
         * @throws InvalidArgumentException unless the code is all digits, in one of the counts of [type]
         */
        fun hasValidNonceFormat(nonce: String, type: EntryCodes) {
            // The plus rejects the empty string before the length test, and a good length alone is
            // not enough.
            if (!nonce.matches(Regex("\\d+")) || nonce.length !in type.lengths) {
                throw InvalidArgumentException("Invalid code format")
            }
        }
    }
}
