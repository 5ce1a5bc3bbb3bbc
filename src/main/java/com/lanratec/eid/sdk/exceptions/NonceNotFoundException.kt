/*
 * UbqSdkException for a supplied nonce that the server cannot find.
 */
package com.lanratec.eid.sdk.exceptions

class NonceNotFoundException(message: String? = null): UbqSdkException("Supplied nonce can not be found on server",
    message
)
