package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when a QR code is invalid
 */
class InvalidQrException(message: String? = null): UbqSdkException("", message)
