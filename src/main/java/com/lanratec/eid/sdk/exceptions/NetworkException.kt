package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when network not reachable
 */
class NetworkException(message: String? = null): UbqSdkException("Network unavailable on device", message)
