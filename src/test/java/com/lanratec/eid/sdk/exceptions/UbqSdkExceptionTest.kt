/*
 * Checks that UbqSdkException keeps the type, message and cause it is given, and falls back to the
 * type's name when no message is given. AssetLockedException prefixes its message and reports
 * GENERIC_ERROR.
 */
package com.lanratec.eid.sdk.exceptions

import com.lanratec.eid.sdk.ErrorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class UbqSdkExceptionTest {

    @Test
    fun carriesItsTypeMessageAndCause() {
        val cause = IllegalStateException()
        val typed = UbqSdkException(ErrorType.NOT_NETWORK_AVAILABLE, "offline", cause)
        assertEquals(ErrorType.NOT_NETWORK_AVAILABLE, typed.errorType)
        assertEquals("offline", typed.message)
        // assertSame requires the very cause object that was passed in, not merely an equal one.
        assertSame(cause, typed.cause)
        assertEquals("USER_CANCELED", UbqSdkException(ErrorType.USER_CANCELED).message)

        val locked = AssetLockedException("try later")
        assertEquals("Asset is locked. try later", locked.message)
        assertEquals(ErrorType.GENERIC_ERROR, locked.errorType)
    }
}
