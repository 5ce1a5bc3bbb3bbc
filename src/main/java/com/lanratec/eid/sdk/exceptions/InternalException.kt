package com.lanratec.eid.sdk.exceptions

/**
 * All the other failing results
 */
class InternalException(message: String? = null): UbqSdkException("Internal error occurred", message)
