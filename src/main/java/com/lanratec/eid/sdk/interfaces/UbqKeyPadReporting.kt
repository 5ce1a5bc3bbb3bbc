/*
 * Callbacks through which a key pad reports each digit press, as a String, and clears.
 */
package com.lanratec.eid.sdk.interfaces

interface UbqKeyPadReporting {
    fun onNumberKey(digit: String)
    fun onClearKey()
}
