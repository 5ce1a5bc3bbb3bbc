/*
 * Signals that PIN attempts are in timeout; any given message follows the fixed text.
 */
package com.lanratec.eid.sdk.exceptions

class PinAttemptTimeout(message: String? = null) :
    UbqSdkException(errorMessage = "Pin attempts for this asset are currently in timeout", additionalInfo = message)
