/*
 * Collects PIN digits up to five, supports deleting the last digit or clearing all of them, and
 * passes the finished PIN to a UbqRequestFlow. setListener must be called before a complete PIN is
 * submitted.
 */
package com.lanratec.eid.sdk.components

import com.lanratec.eid.sdk.exceptions.PinInputListenerNotSetException
import com.lanratec.eid.sdk.requests.UbqRequestFlow

internal class PinPadInput {
    private val maxLength = 5
    private var pin: String = ""
    private lateinit var listener: UbqRequestFlow

    private fun requireListener(): UbqRequestFlow = listener

    fun setListener(flow: UbqRequestFlow) {
        listener = flow
    }

    fun clearPin(): Boolean {
        if (pin.isEmpty()) return false

        pin = ""

        return true
    }

    fun isComplete(): Boolean {
        return pin.length >= maxLength
    }

    /**
     * Returns the remaining length, or null when there was nothing to delete.
     */
    fun deleteLast(): Int? {
        if (pin.isEmpty()) return null

        pin = pin.substring(0, pin.length - 1)

        return pin.count()
    }

    // Once the PIN is complete further digits are ignored.
    fun appendDigit(digit: Int): Int {
        if (isComplete()) return maxLength

        // The Int is appended as its decimal text, so 12 added to "123" gives "12312", which has
        // length 5.
        pin += digit

        return pin.count()
    }

    fun submit() {
        // Submitting an incomplete PIN does nothing and reaches no listener.
        if (isComplete()) {
            if (!::listener.isInitialized) {
                throw PinInputListenerNotSetException(
                    "There is no UbqRequestFlow listening to the UbqPinPad"
                )
            }
            requireListener().onPinInputFinish(pin)
        }
    }
}
