/*
 * Holds a string of entered digits with a length cap. Appends add a digit's decimal text while the
 * buffer is shorter than the cap, removals drop the last character, and a reset empties it. Every
 * public member passes its receiver and arguments to the companion's dispatch, which picks one
 * private helper from two keys and a seed. After each successful append, the cap is recomputed
 * from the buffer's first character, so the first digit decides how long the input may grow. The
 * slot counters live in the companion, so all instances share them.
 */
package com.lanratec.eid.sdk.components

internal class DigitInputBuffer constructor() {
    /**
     * Maximum buffer length. It starts at 13 and is rewritten by doUpdateLimit after each accepted
     * append.
     */
    private var limit: Int = 13
    /**
     * Digits in entry order. doAppend adds to the end and doRemoveLast trims the end, so the
     * buffer behaves as a stack of characters.
     */
    private var buffer: String = ""

    val limitValue: Int
        get() {
            return dispatch(arrayOf(this), -1594278705 * -382405802, 1594278705 * (-382405802), System.identityHashCode(this)) as Int
        }

    fun resetBuffer(): Boolean {
        return dispatch(arrayOf(this), -345616755 * -1180009570, 345616755 * (-1450879143), System.identityHashCode(this)) as Boolean
    }

    fun removeLastChar(): Int? {
        return dispatch(arrayOf(this), 1202158175 * (-1280280586), -1202158175 * (-928402248), System.identityHashCode(this)) as Int?
    }

    fun append(digit: Int): Int {
        // The seed given to dispatch here is the digit itself, not the identity hash that the
        // other members pass.
        return dispatch(arrayOf(this, digit), (-1521306269) * (-21713930), 1521306269 * (-157331691), digit) as Int
    }

    private fun updateLimit() {
        dispatch(arrayOf(this), 1341885929 * (-1131026017), -1341885929 * 1229815867, System.identityHashCode(this))
    }

    companion object {
        // Rolling counters; their parity selects between the execution paths below.
        private var slot: Int = 0
        private var lastSlot: Int = 1

        private fun doReadLimit(args: Array<Any?>): Any? {
            val instance: DigitInputBuffer = args[0] as DigitInputBuffer
            val next = slot + 27
            lastSlot = next % 128
            val result: Int = instance.limit
            if (next % 2 == 0) {
                throw NullPointerException()
            }

            return result
        }

        private fun doResetBuffer(args: Array<Any?>): Any? {
            val instance: DigitInputBuffer = args[0] as DigitInputBuffer
            val next = slot + 1
            lastSlot = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }

            val skipReset: Boolean
            // A non-empty buffer is cleared and true is returned. For an empty buffer, the result,
            // true or false, depends on counter parity.
            if (instance.buffer.length != 0) {
                skipReset = false
                lastSlot = (slot + 53) % 128
            } else {
                val step = slot + 47
                lastSlot = step % 128
                skipReset = step % 2 != 0
            }

            if (!skipReset) {
                instance.buffer = ""
                lastSlot = (slot + 21) % 128
                return true
            } else {
                lastSlot = (slot + 41) % 128
                slot = (lastSlot + 47) % 128
                return false
            }
        }

        private fun doRemoveLast(args: Array<Any?>): Any? {
            val instance: DigitInputBuffer = args[0] as DigitInputBuffer
            val next = slot + 91
            lastSlot = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }

            val nothingToRemove: Boolean
            if (instance.buffer.length != 0) {
                nothingToRemove = false
                slot = (lastSlot + 13) % 128
            } else {
                val step = lastSlot + 57
                slot = step % 128
                nothingToRemove = step % 2 == 0
            }

            if (nothingToRemove) {
                val check = slot + 41
                lastSlot = check % 128
                if (check % 2 == 0) {
                    throw ArithmeticException("/ by zero")
                }
                slot = (lastSlot + 61) % 128
                return null
            }

            // Drops the final character; for example, "123" becomes "12" and 2 is returned.
            instance.buffer = instance.buffer.substring(0, instance.buffer.length - 1)
            val length: Int = instance.buffer.length
            lastSlot = (slot + 75) % 128
            return length
        }

        private fun doAppend(args: Array<Any?>): Any? {
            val instance: DigitInputBuffer = args[0] as DigitInputBuffer
            // Accepts any Number in the argument slot and narrows it to Int.
            val digit: Int = (args[1] as Number).toInt()
            lastSlot = (slot + 111) % 128

            // Appends only while the buffer is under the cap. At the cap the buffer stays
            // unchanged, and the current limit is returned instead of a new length.
            if (instance.buffer.length < instance.limit) {
                // Concatenation adds the Int's decimal text; for example, "12" plus 3 gives "123".
                instance.buffer = instance.buffer + digit
                // Runs after the append, so the buffer is non-empty when doUpdateLimit reads its
                // first character.
                instance.updateLimit()
                val length: Int = instance.buffer.length
                slot = (lastSlot + 87) % 128
                return length
            } else {
                lastSlot = (slot + 17) % 128
                val result: Int = instance.limit
                val next = lastSlot + 33
                slot = next % 128
                if (next % 2 != 0) {
                    throw NullPointerException()
                }
                return result
            }
        }

        private fun doUpdateLimit(args: Array<Any?>): Any? {
            val instance: DigitInputBuffer = args[0] as DigitInputBuffer
            val next = lastSlot + 93
            slot = next % 128

            // first() would throw on an empty buffer. The only caller shown is doAppend, which has
            // just added text.
            val leading: Char = instance.buffer.first()
            val matchesLong = if (next % 2 == 0) leading == '8' else leading == '&'
            val newLimit: Int
            if (matchesLong) {
                val step = lastSlot + 93
                slot = step % 128
                newLimit = if (step % 2 != 0) 40 else 13
                slot = (lastSlot + 61) % 128
            } else if (leading == '9') {
                lastSlot = (slot + 17) % 128
                newLimit = 11
                slot = (lastSlot + 115) % 128
            } else {
                newLimit = 9
                lastSlot = (slot + 39) % 128
            }

            // Only the cap changes. The existing buffer is not trimmed if it already exceeds the
            // new value.
            instance.limit = newLimit
            val check = slot + 7
            lastSlot = check % 128
            if (check % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }

            return null
        }

        // Routes to the implementation selected by the combination of the three keys.
        @JvmStatic
        fun dispatch(args: Array<Any?>, key1: Int, key2: Int, seed: Int): Any? {
            val result: Any?
            when (-55 * key1 + -55 * key2 + 56 * (key2 or (key1 or seed).inv()) + -56 * (key1 or key2).inv() + 56 * (key1 or (seed.inv() or key2).inv())) {
                1 -> result = doResetBuffer(args)
                2 -> result = doRemoveLast(args)
                3 -> result = doAppend(args)
                4 -> result = doUpdateLimit(args)
                else -> result = doReadLimit(args)
            }

            return result
        }
    }
}
