/*
 * Callbacks for the outcome of a transaction rejection: success, or failure with its exception.
 */
package com.lanratec.eid.sdk.interfaces

import com.lanratec.eid.sdk.exceptions.UbqSdkException

interface TransactionRejectInterface {
    fun onTransactionRejected()
    fun onTransactionRejectFailure(error: UbqSdkException)
}
