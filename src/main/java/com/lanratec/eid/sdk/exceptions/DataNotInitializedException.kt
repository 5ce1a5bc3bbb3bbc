package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when the certificate manager was not initialized
 */
class DataNotInitializedException(message: String? = null): UbqSdkException("Certificate manager needs to be initialized in application onCreate", message)
