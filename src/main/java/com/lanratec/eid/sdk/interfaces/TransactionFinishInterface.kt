/*
 * Callbacks for how finishing a transaction ends: completion, failure, or a wrong PIN with the
 * attempts left.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException

interface TransactionFinishInterface {
    /**
     * The result may be omitted, and it then arrives as null.
     */
    fun onTransactionCompleted(result: String? = null)
    fun onTransactionFinishFailure(error: UbqSdkException)
    fun onTransactionIncorrectPinEntered(pinAttemptsLeft: Int)
}
