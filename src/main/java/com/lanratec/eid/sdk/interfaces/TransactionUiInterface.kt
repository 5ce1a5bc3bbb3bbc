/*
 * Callbacks for the transaction UI steps. The PIN and biometrics callbacks default to logging
 * their own names through Utilities.logNotImplemented.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.Utilities

interface TransactionUiInterface {
    fun onTransactionPinEntered() = Utilities.logNotImplemented("onTransactionPinEntered")
    fun onTransactionBiometricsEntered() = Utilities.logNotImplemented("onTransactionBiometricsEntered")
    /**
     * The default rethrows the error.
     */
    fun onTransactionUiError(error: UbqSdkException) {
        throw error
    }
}
