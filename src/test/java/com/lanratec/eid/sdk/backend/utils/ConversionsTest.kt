/*
 * Checks Conversions' hex and ASCII codecs. Hex output is lowercase and matches StringUtil.asHex,
 * parsing accepts either case, and odd-length or non-hex input is rejected. The ASCII forms
 * round-trip and zero-pad or cut to a fixed length.
 */
package com.lanratec.eid.sdk.backend.utils

import com.lanratec.eid.sdk.utils.StringUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ConversionsTest {

    @Test
    fun hexRoundTripsInEitherCaseAndRejectsOddOrNonHexInput() {
        // Covers zero and the signed edges 0x7f, -0x80 and -1, which must print as 7f, 80 and ff,
        // never with a sign.
        val bytes = byteArrayOf(0, 1, 0x7f, -0x80, -1)
        assertEquals("00017f80ff", Conversions.toHexString(bytes))
        assertArrayEquals(bytes, Conversions.toByteArray("00017F80ff"))
        assertEquals(StringUtil.asHex(bytes), Conversions.toHexString(bytes))
        assertThrows(IllegalArgumentException::class.java) { Conversions.toByteArray("abc") }
        assertThrows(IllegalArgumentException::class.java) { Conversions.toByteArray("zz") }
    }

    @Test
    fun asciiFormsRoundTripAndPadToTheirLength() {
        assertEquals("4131", Conversions.toAsciiHexString("A1"))
        assertEquals("{\"a\":1}", Conversions.fromAsciiHexString(Conversions.toAsciiHexString("{\"a\":1}")))
        // Shorter text is padded with zero bytes up to 4; longer text is cut to 2.
        assertArrayEquals(byteArrayOf(0x31, 0x32, 0, 0), Conversions.toAsciiZeroPaddedByteArray("12", 4))
        assertArrayEquals(byteArrayOf(0x31, 0x32), Conversions.toAsciiZeroPaddedByteArray("123", 2))
        // 2304 is 0x900, left-padded with zeros to eight hex digits.
        assertEquals("00000900", Conversions.toHexPadd(2304, 8))
    }

}
