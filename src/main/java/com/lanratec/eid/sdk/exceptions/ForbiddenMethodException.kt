/*
 * UbqSdkException for a forbidden method call, with an optional message.
 */
package com.lanratec.eid.sdk.exceptions

class ForbiddenMethodException(message: String? = null): UbqSdkException("", message)
