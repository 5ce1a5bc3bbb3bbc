package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown if sdk is not initialized
 */
class NotInitializedException(message: String? = null): UbqSdkException("SDK not initialised", message)
