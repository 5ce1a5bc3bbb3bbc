/*
 * Signals that the server could not handle a request; any message is appended.
 */
package com.lanratec.eid.sdk.exceptions

class UnknownServerException(message: String? = null) :
    UbqSdkException(
        errorMessage = "Server could not handle the request correctly",
        additionalInfo = message
    )
