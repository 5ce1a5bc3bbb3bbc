package com.lanratec.eid.sdk.exceptions

/**
 * Exception thrown when asset is revoked
 */
class AssetRevokedException(message: String? = null): UbqSdkException("Asset is revoked",
    message
)
