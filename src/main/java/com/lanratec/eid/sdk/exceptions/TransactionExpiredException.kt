/*
 * Signals an expired transaction; a non-null message is appended after the fixed text.
 */
package com.lanratec.eid.sdk.exceptions

/**
 * The base class joins the fixed text and a non-null message with a period, then a space.
 */
class TransactionExpiredException(message: String? = null) :
    UbqSdkException(errorMessage = "Transaction expired", additionalInfo = message)
