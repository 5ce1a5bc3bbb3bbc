package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when the request type is invalid
 */
class InvalidRequestTypeException(message: String? = null): UbqSdkException("", message)
