package com.lanratec.eid.sdk.requests

/**
 * Transaction callback used when clearing data; it does nothing.
 */
class ClearDataOnTransaction : Function1<UbqTransaction, Unit> {
    /**
     * Implements Function1 so it can be passed where a (UbqTransaction) -> Unit callback is
     * expected.
     */
    override fun invoke(transaction: UbqTransaction) {
        // Nothing to do.
    }
}
