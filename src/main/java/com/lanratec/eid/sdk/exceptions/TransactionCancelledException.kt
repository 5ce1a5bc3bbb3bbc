/*
 * Signals a transaction cancelled outside the app; any given message follows the fixed text.
 */
package com.lanratec.eid.sdk.exceptions

class TransactionCancelledException(message: String? = null) :
    UbqSdkException(errorMessage = "Transaction cancelled (not via app)", additionalInfo = message)
