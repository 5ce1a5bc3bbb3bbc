package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when the request to server failed
 */
class CouldNotReachServerException(message: String? = null): UbqSdkException("Could not reach server", message)
