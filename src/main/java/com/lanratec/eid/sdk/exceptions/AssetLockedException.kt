package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when asset locked
 */
class AssetLockedException(message: String? = null): UbqSdkException("Asset is locked",
    message
)
