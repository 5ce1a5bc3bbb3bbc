/*
 * Checks the EntryCodes format validators. A PUK must be exactly eight digits, a subscribe code
 * thirteen digits and an identify code nine or eleven digits. Any other length, or any non-digit,
 * throws.
 */
package com.lanratec.eid.sdk.enums

import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.InvalidPukException
import org.junit.Assert.assertThrows
import org.junit.Test

class EntryCodesTest {

    @Test
    fun aPukHasEightDigits() {
        // There is no assertion here; the test passes as long as nothing is thrown.
        EntryCodes.hasValidPukFormat("12345678")
        listOf("1234567", "123456789", "1234567a").forEach {
            assertThrows(InvalidPukException::class.java) { EntryCodes.hasValidPukFormat(it) }
        }
    }

    @Test
    fun codesHaveTheLengthsOfTheirKind() {
        EntryCodes.hasValidNonceFormat("1234567890123", EntryCodes.SUBSCRIBE)
        EntryCodes.hasValidNonceFormat("123456789", EntryCodes.IDENTIFY)
        EntryCodes.hasValidNonceFormat("12345678901", EntryCodes.IDENTIFY)
        // Ten digits falls between the two identify lengths and fails, as does each code used for
        // the wrong kind.
        listOf(
            "123456789" to EntryCodes.SUBSCRIBE,
            "1234567890123" to EntryCodes.IDENTIFY,
            "1234567890" to EntryCodes.IDENTIFY,
            "12345678a" to EntryCodes.IDENTIFY
        ).forEach { (code, kind) ->
            assertThrows(InvalidArgumentException::class.java) { EntryCodes.hasValidNonceFormat(code, kind) }
        }
    }
}
