/*
 * Builds a themed numeric key pad view and turns its button clicks into calls to two abstract
 * handlers that subclasses implement. The binding is inflated once and attached to this layout.
 * The digit buttons are kept in one list, so clicks and clickability changes treat all ten alike.
 */
package com.lanratec.eid.sdk.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import com.lanratec.eid.databinding.UbqsdkNumericKeyPadBinding
import com.lanratec.eid.sdk.utils.ThemeUtils.applyBaseSdkTheme

/**
 * The numeric key pad that [UbqPinPad] and [UbqPukPad] share: the digit and backspace buttons of
 * the ubqsdk_numeric_key_pad layout, under the SDK's theme. The extra button shows the icon given
 * as [extraButton] and stays hidden without one.
 */
abstract class UbqInternalPad(
    context: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int,
    extraButton: Int?
) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val binding = UbqsdkNumericKeyPadBinding.inflate(LayoutInflater.from(context.applyBaseSdkTheme()), this, true)

    /**
     * Index i of this list holds buttoni, from button0 to button9.
     */
    private val digitButtons = with(binding) {
        listOf(button0, button1, button2, button3, button4, button5, button6, button7, button8, button9)
    }

    init {
        // Each listener passes its own button, so the handler knows which of the ten was pressed.
        digitButtons.forEach { button -> button.setOnClickListener { onDigitPressed(button) } }
        binding.buttonBackspace.setOnClickListener { onBackspacePressed() }
        extraButton?.let {
            binding.buttonExtra.setIconResource(it)
            binding.buttonExtra.visibility = View.VISIBLE
        }
    }

    abstract fun onDigitPressed(button: MaterialButton)

    abstract fun onBackspacePressed()

    /** Empties the pad; the digit buttons take the given clickability. */
    open fun clear(makeClickable: Boolean) {
        updateClickability(makeClickable)
    }

    /** Enables or disables the digit buttons; backspace stays usable. */
    protected fun updateClickability(makeClickable: Boolean) {
        // The extra button is outside the list as well, so it keeps its state too.
        digitButtons.forEach { it.isEnabled = makeClickable }
    }
}
