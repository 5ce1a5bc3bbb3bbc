/*
 * Signals that PUK attempts are in timeout; any given message follows the fixed text.
 */
package com.lanratec.eid.sdk.exceptions

class PukAttemptTimeout(message: String? = null) :
    UbqSdkException(errorMessage = "Puk attempts for this asset are currently in timeout", additionalInfo = message)
