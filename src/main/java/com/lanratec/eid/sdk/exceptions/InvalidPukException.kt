/*
 * UbqSdkException for an invalid PUK, with an optional extra message.
 */
package com.lanratec.eid.sdk.exceptions

class InvalidPukException(message: String? = null): UbqSdkException("Invalid PUK", message)
