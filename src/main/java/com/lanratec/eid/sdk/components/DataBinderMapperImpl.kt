package com.lanratec.eid.sdk.components

/**
 * Holds a digit string capped at layoutId (8) characters. The public methods reach the private
 * ones only through getLayoutId.
 */
internal class DataBinderMapperImpl {
    private val layoutId = 8
    private var text: String = ""

    // Appends the digits of value unless the text already holds layoutId characters.
    private fun append(value: Int): Int {
        if (text.length >= layoutId) {
            // This returns the cap rather than the real length, and the real length can be larger.
            return layoutId
        } else {
            // A negative or multi-digit value appends all its characters at once, so one call can
            // push the length past 8. For example, length 7 plus 123 gives 10.
            text += value
            return text.length
        }
    }

    // Drops the last character and returns the new length, or null when the text is empty.
    private fun text(): Int? {
        if (text.isEmpty()) {
            return null
        } else {
            text = text.substring(0, text.length - 1)
            return text.length
        }
    }

    // Clears the text; returns false when there was nothing to clear.
    private fun isReady(): Boolean {
        if (text.isEmpty()) {
            return false
        }
        text = ""
        return true
    }

    private fun layout(): Int = layoutId

    fun DataBinderMapperImpl(digit: Int): Int {
        return getLayoutId(arrayOf(this, digit), 860637197 * 182688213, -860637197 * -815199157, digit) as Int
    }

    fun convertBrIdToString(): Int {
        return getLayoutId(arrayOf(this), -1635525429 * 303251310, 1635525429 * 21534347, System.identityHashCode(this)) as Int
    }

    fun DataBinderMapperImpl(): Int? {
        return getLayoutId(arrayOf(this), 521304353 * -1545670108, -521304353 * 2124288385, System.identityHashCode(this)) as Int?
    }

    fun getDataBinder(): Boolean {
        // The two keys are negatives of each other and sum to 0. This call therefore takes the
        // else branch and clears the text.
        return getLayoutId(arrayOf(this), 1010640025 * 1063889115, -1010640025 * 1063889115, System.identityHashCode(this)) as Boolean
    }

    companion object {
        // Evaluates to key1 + key2 (with Int overflow); seed does not change the result.
        private fun dispatchKey(key1: Int, key2: Int, seed: Int): Int = (key1 * -209) + (key2 * -209) + (210 * (key1.inv() or key2.inv()).inv()) + ((210) * (((key2.inv() or seed.inv()).inv()) or (key1.inv() or seed).inv())) + (210 * (((key1.inv() or seed.inv() or key2).inv()) or ((key2.inv() or key1 or seed).inv())))

        @JvmStatic
        fun getLayoutId(args: Array<Any?>, key1: Int, key2: Int, seed: Int): Any? {
            // Any sum other than 1, 2 or 3 falls through to dispatchReset, so mismatched keys
            // clear the text instead of throwing.
            return when (dispatchKey(key1, key2, seed)) {
                1 -> dispatchLayout(args)
                2 -> dispatchAppend(args)
                3 -> dispatchText(args)
                else -> dispatchReset(args)
            }
        }

        private fun dispatchReset(args: Array<Any?>): Any? {
            val mapper = args[0] as DataBinderMapperImpl
            return mapper.isReady()
        }

        private fun dispatchAppend(args: Array<Any?>): Any? {
            val mapper = args[0] as DataBinderMapperImpl
            // Only the append path reads args[1], so only its caller passes a second element.
            val value = (args[1] as Number).toInt()
            return mapper.append(value)
        }

        private fun dispatchText(args: Array<Any?>): Any? {
            val mapper = args[0] as DataBinderMapperImpl
            return mapper.text()
        }

        private fun dispatchLayout(args: Array<Any?>): Any? {
            val mapper = args[0] as DataBinderMapperImpl
            return mapper.layout()
        }
    }
}
