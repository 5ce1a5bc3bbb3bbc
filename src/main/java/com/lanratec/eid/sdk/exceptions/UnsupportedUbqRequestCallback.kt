/*
 * Signals an unsupported request callback, passing the caller's optional message on as additional
 * info.
 */
package com.lanratec.eid.sdk.exceptions

class UnsupportedUbqRequestCallback(message: String? = null) :
    UbqSdkException(errorMessage = "", additionalInfo = message)
