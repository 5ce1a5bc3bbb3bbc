/*
 * Inflates the numeric key pad's generated binding under the SDK theme. It checks that the ten
 * digit buttons read 0 to 9 in order, and that together with the extra and backspace buttons they
 * are twelve distinct views reachable by id from the root layout. It also checks that the binding
 * is registered on its root.
 */
package com.lanratec.eid.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import com.google.android.material.button.MaterialButton
import com.lanratec.eid.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UbqsdkNumericKeyPadBindingTest {

    @Test
    fun inflateBindsTheTwelveButtonsAndKeepsTheBindingOnTheRoot() {
        // The themed wrapper is needed because Material buttons need a Material theme to inflate,
        // which the bare application context lacks.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.UbqSdkTheme)
        val binding = UbqsdkNumericKeyPadBinding.inflate(LayoutInflater.from(context))

        val digits = listOf(binding.button0, binding.button1, binding.button2, binding.button3, binding.button4,
            binding.button5, binding.button6, binding.button7, binding.button8, binding.button9)
        digits.forEachIndexed { digit, button -> assertEquals("$digit", button.text.toString()) }
        val buttons = digits + binding.buttonExtra + binding.buttonBackspace
        // Twelve distinct views means no two binding fields point at the same button.
        assertEquals(12, buttons.toSet().size)
        // Looking each id up from the root returns the same instance, so no earlier view in the
        // layout shares that id.
        buttons.forEach { assertSame(it, binding.layoutAll.findViewById<MaterialButton>(it.id)) }
        assertSame(binding.layoutAll, binding.root)
        assertSame(binding, DataBindingUtil.getBinding<UbqsdkNumericKeyPadBinding>(binding.root))
    }
}
