/*
 * Exception for UbqAssets with invalid key material, keeping the affected assets in
 * invalidUbqAssets.
 */
package com.lanratec.eid.sdk.exceptions

import com.lanratec.eid.sdk.backend.assets.UbqAsset

class AssetKeyMaterialInvalidException(val invalidUbqAssets: List<UbqAsset>, message: String? = null) : UbqSdkException(
    "One or more UbqAssets' key material is invalid. This could be due to migrating to a new phone",
    message
)
