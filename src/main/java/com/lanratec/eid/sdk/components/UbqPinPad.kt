/*
 * Handles the inherited pad's digit, backspace and clear presses by updating a PinPadInput state
 * and passing the value it returns to a UbqPinPadReporting listener. The listener must be set
 * before any press, because the lateinit field is read on each reported change. Once the state
 * reports completion, the buttons are made unclickable and further digit presses are ignored.
 */
package com.lanratec.eid.sdk.components

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.lanratec.eid.sdk.interfaces.UbqPinPadReporting
import com.lanratec.eid.sdk.requests.UbqRequestFlow

/*
 * Custom Keypad UI for user to input data (digit) such as: PIN.
 */
class UbqPinPad @JvmOverloads constructor (private val ctx: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0, extraButton: Int? = null) :
    UbqInternalPad(ctx, attributeSet, defStyleAttr, extraButton) {

    private lateinit var reporting: UbqPinPadReporting
    private val pinState: PinPadInput = PinPadInput()

    fun setKeyPadOnKeyListener(listener: UbqPinPadReporting) {
        this.reporting = listener
    }

    fun setOnPinInputFinishListener(request: UbqRequestFlow) {
        pinState.setListener(request)
    }

    override fun onDigitPressed(button: MaterialButton) {
        // Presses after completion are dropped, so no digit is appended beyond completion.
        if (pinState.isComplete()) { return }
        val digits = pinState.appendDigit(button.text.toString().toInt())
        // Lock the pad once the last digit has been entered
        if (pinState.isComplete()) {
            updateClickability(makeClickable = false)
        }
        reporting.onDigitsChanged(digits)
        // Runs after every digit, once the listener has seen the new value.
        pinState.submit()
    }

    override fun onBackspacePressed() {
        pinState.deleteLast()?.let {
            reporting.onDigitsChanged(it)
        }
    }

    override fun clear(makeClickable: Boolean) {
        // When clearPin returns false, neither the listener nor the parent pad's clear is called.
        if (!pinState.clearPin()) { return }
        reporting.onDigitsChanged(0)
        super.clear(makeClickable)
    }
}
