package com.lanratec.eid.sdk.enums

import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.InvalidPukException

/**
 * The codes a user types in, by the digit counts each may have: a registration code has 13 digits
 * (RegistrationTask.REG_NONCE_LENGTH), a login code 9 or, long-lived, 11 (IdentifyTask).
 */
enum class EntryCodes(private vararg val lengths: Int) {
    SUBSCRIBE(13),
    IDENTIFY(9, 11);

    companion object {
        /** The PUK's digit count (UnlockRequestProcessor.PUK_LENGTH). */
        private const val PUK_LENGTH = 8

        /**
         * @throws InvalidPukException unless the PUK is exactly [PUK_LENGTH] digits
         */
        fun hasValidPukFormat(puk: String) {
            if (!puk.matches(Regex("\\d{$PUK_LENGTH}"))) {
                throw InvalidPukException("PUK must have $PUK_LENGTH digits")
            }
        }

        /**
         * @throws InvalidArgumentException unless the code is all digits, in one of the counts of [type]
         */
        fun hasValidNonceFormat(nonce: String, type: EntryCodes) {
            if (!nonce.matches(Regex("\\d+")) || nonce.length !in type.lengths) {
                throw InvalidArgumentException("Invalid code format")
            }
        }
    }
}
