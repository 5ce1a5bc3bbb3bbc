/*
 * Signals that the asset type is unsupported; the fixed text asks for a type other than 3, and any
 * message is appended.
 */
package com.lanratec.eid.sdk.exceptions

class UnsupportedAssetTypeException(message: String? = null) :
    UbqSdkException(
        errorMessage = "The asset type is not supported. Please create an asset with type other than 3 (Normal asset).",
        additionalInfo = message
    )
