/*
 * Signals that the obtained transaction is of type UNLOCK; any message is appended.
 */
package com.lanratec.eid.sdk.exceptions

class TransactionIsUnlockException(message: String? = null) :
    UbqSdkException(errorMessage = "The obtained transaction is of type UNLOCK", additionalInfo = message)
