package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when no assets are found on device
 */
class NoAssetsOnDeviceException(message: String? = null): UbqSdkException("No assets found on device", message)
