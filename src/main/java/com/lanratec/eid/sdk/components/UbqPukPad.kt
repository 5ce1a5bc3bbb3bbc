package com.lanratec.eid.sdk.components

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.lanratec.eid.sdk.interfaces.UbqKeyPadReporting

class UbqPukPad @JvmOverloads constructor(
    private var ctx: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
    extraButton: Int? = null,
) : UbqInternalPad(ctx, attributeSet, defStyleAttr, extraButton) {

    /** A [UbqKeyPadReporting] implementation that returns the UI events. */
    private lateinit var listener : UbqKeyPadReporting

    /** Keeps track of the PUK digits entered so far. */
    private var digitTracker = PukDigitTracker()

    /**
     * Sets a [UbqKeyPadReporting] implementation that returns the UI events.
     * @param listener A [UbqKeyPadReporting] implementation that returns the UI events.
     */
    fun setKeyPadOnKeyListener(listener: UbqKeyPadReporting) {
        this.listener = listener
    }

    /**
     * setKeyPadOnKeyListener must be called before the first key press, or reading the lateinit
     * listener throws.
     */
    override fun onDigitPressed(button: MaterialButton) {
        // Button labels must parse as a whole number, because any other text throws
        // NumberFormatException here.
        val buttonIntValue = button.text.toString().toInt()
        val enteredDigits = digitTracker.addDigit(buttonIntValue)

        // Stop accepting input once the full PUK has been entered
        if (enteredDigits == digitTracker.maxDigits()) {
            updateClickability(false)
        }

        // Notify the result
        listener.onNumberKey(button.text.toString())
    }

    override fun onBackspacePressed() {
        digitTracker.removeDigit()
        // A pad locked at the full PUK takes digits again once one is removed
        updateClickability(true)
        listener.onClearKey()
    }

    override fun clear(makeClickable: Boolean) {
        // The tracker is reset along with the pad so the max-digit check counts from a fresh
        // entry.
        digitTracker.reset()
        super.clear(makeClickable)
    }

}
