/*
 * UbqSdkException for when no transaction is available, with an optional message.
 */
package com.lanratec.eid.sdk.exceptions

class NoTransactionAvailableException(message: String? = null): UbqSdkException("No transaction available", message)
