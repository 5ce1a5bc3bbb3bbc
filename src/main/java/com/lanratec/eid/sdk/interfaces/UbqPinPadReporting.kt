/*
 * A single callback that reports the new digit count as an Int.
 */
package com.lanratec.eid.sdk.interfaces

interface UbqPinPadReporting {
    fun onDigitsChanged(newAmount: Int)
}
