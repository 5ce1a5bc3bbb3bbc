/*
 * Counts PUK digits by handing every add, remove, reset and cap query to one buffer object it owns
 * and never exposes; the tracker keeps no count of its own.
 */
package com.lanratec.eid.sdk.components

/**
 * The PUK digits entered so far, in the 8-digit buffer of [DataBinderMapperImpl].
 */
internal class PukDigitTracker {
    private val digits = DataBinderMapperImpl()

    /** The number of digits after adding this one, or the cap when full. */
    fun addDigit(digit: Int): Int = digits.DataBinderMapperImpl(digit)

    fun maxDigits(): Int = digits.convertBrIdToString()

    /** The number of digits left, or null when there was none. */
    fun removeDigit(): Int? = digits.DataBinderMapperImpl()

    /** False when there was nothing to reset. */
    fun reset(): Boolean = digits.getDataBinder()
}
