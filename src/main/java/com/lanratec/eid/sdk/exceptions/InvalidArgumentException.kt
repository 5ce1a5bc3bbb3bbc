package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when an invalid argument was supplied
 */
class InvalidArgumentException(message: String? = null): UbqSdkException("Invalid argument supplied (format not correct)", message)
