/*
 * Signals that an unsupported operation was called; any given message follows the fixed text.
 */
package com.lanratec.eid.sdk.exceptions

class UnsupportedOperationException(message: String? = null) :
    UbqSdkException(errorMessage = "An unsupported operation is called", additionalInfo = message)
