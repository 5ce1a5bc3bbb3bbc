package com.lanratec.eid.sdk.managers

/**
 * No-op action used by [CryptoManager].
 *
 */
internal object CryptoManagerAction : () -> Unit {

    /**
     * Does nothing.
     */
    override fun invoke() {
    }

}
