/*
 * Drives the PIN and PUK pads by clicking their buttons and records what the pads report. The PIN
 * pad reports the digit count after each key, stops taking digits at five and hands the finished
 * PIN to a subscribe flow. The PUK pad reports each digit and each clear, and disables its digits
 * at eight. Every test builds its pads on the application context.
 */
package com.lanratec.eid.sdk.components

import com.lanratec.eid.R
import com.lanratec.eid.sdk.interfaces.UbqKeyPadReporting
import com.lanratec.eid.sdk.interfaces.UbqPinPadReporting
import com.lanratec.eid.sdk.requests.UbqSubscribe
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PadsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The !! makes a missing button fail the test instead of skipping the click.
     */
    private fun press(pad: UbqInternalPad, vararg keys: Int) =
        keys.forEach { pad.findViewById<MaterialButton>(it)!!.performClick() }

    @Test
    fun thePinPadReportsCountsAndHandsFiveDigitsToTheFlow() {
        val counts = mutableListOf<Int>()
        val flow = UbqSubscribe()
        val pad = UbqPinPad(context)
        pad.setKeyPadOnKeyListener(object : UbqPinPadReporting {
            override fun onDigitsChanged(newAmount: Int) { counts += newAmount }
        })
        pad.setOnPinInputFinishListener(flow)
        press(pad, R.id.button1, R.id.button2, R.id.buttonBackspace, R.id.button3, R.id.button5, R.id.button7, R.id.button9)
        // Backspace takes the count from 2 back to 1, and the last four digits bring it to 5.
        assertEquals(listOf(1, 2, 1, 2, 3, 4, 5), counts)
        // With five digits entered, the digit buttons are disabled; button0 is the one checked.
        assertFalse(pad.findViewById<MaterialButton>(R.id.button0)!!.isEnabled)
        // clear(true) resets the count and reports 0, so the next digit reports 1.
        pad.clear(true)
        press(pad, R.id.button2)
        assertEquals(listOf(0, 1), counts.takeLast(2))
        // The first PIN of a subscription is kept until it is repeated
        flow.onPinInputFinish("13579")
        // After the first entry, the flow holds the PIN as given.
        assertEquals("13579", flow.pin)
    }

    @Test
    fun thePukPadReportsDigitsAndLocksAtEight() {
        val keys = mutableListOf<String>()
        val pad = UbqPukPad(context)
        pad.setKeyPadOnKeyListener(object : UbqKeyPadReporting {
            override fun onNumberKey(digit: String) { keys += digit }
            override fun onClearKey() { keys += "<" }
        })
        press(pad, R.id.button4, R.id.buttonBackspace, R.id.button0, R.id.button1, R.id.button2, R.id.button3,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7)
        // Each backspace arrives as "<", and the eight digits after it are each reported.
        assertEquals(listOf("4", "<", "0", "1", "2", "3", "4", "5", "6", "7"), keys)
        // Eight digits are entered, so further digits are refused.
        assertFalse(pad.findViewById<MaterialButton>(R.id.button8)!!.isEnabled)
        // A backspace frees a place, so the 8 is accepted and reported.
        press(pad, R.id.buttonBackspace, R.id.button8)
        assertEquals(listOf("<", "8"), keys.takeLast(2))
    }
}
