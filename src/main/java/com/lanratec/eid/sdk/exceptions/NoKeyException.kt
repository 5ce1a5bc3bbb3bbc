/*
 * UbqSdkException for an invalid cryptographic key, with an optional message.
 */
package com.lanratec.eid.sdk.exceptions

class NoKeyException(message: String? = null): UbqSdkException("Invalid cryptographic key", message)
