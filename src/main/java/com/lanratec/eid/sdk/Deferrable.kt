/*
 * Holds one shared instance, created when the companion object loads and returned by getInstance;
 * the private constructor keeps it the only one.
 */
package com.lanratec.eid.sdk

/**
 * The SDK's one place for work deferred to later; the app reaches it through UbqSdk.getDeferrable.
 */
class Deferrable private constructor() {
    companion object {
        private val instance = Deferrable()

        @JvmStatic
        fun getInstance(): Deferrable = instance
    }
}
