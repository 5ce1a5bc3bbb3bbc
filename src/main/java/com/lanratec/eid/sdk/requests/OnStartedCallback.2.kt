package com.lanratec.eid.sdk.requests

/**
 * Transaction callback used once started; it does nothing.
 */
class OnStartedCallback : Function1<UbqTransaction, Unit> {
    /**
     * Implements Function1 so it can be passed where a (UbqTransaction) -> Unit callback is
     * expected.
     */
    override fun invoke(transaction: UbqTransaction) {
        // Nothing to do.
    }
}
