/*
 * Three plain constants with no data or behaviour attached.
 */
package com.lanratec.eid.sdk.enums

/**
 * State of an asset as the app sees it.
 */
enum class UbqAssetState {
    ACTIVE,
    LOCKED,
    REVOKED
}
