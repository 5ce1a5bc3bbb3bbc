/*
 * Signals that no request flow is listening to the PIN pad; any message is appended.
 */
package com.lanratec.eid.sdk.exceptions

class PinInputListenerNotSetException(message: String? = null) :
    UbqSdkException(errorMessage = "There is no UbqRequestFlow listening to the UbqPinPad", additionalInfo = message)
