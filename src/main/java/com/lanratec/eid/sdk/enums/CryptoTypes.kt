/*
 * Two key algorithms, elliptic curve and RSA, with no data attached.
 */
package com.lanratec.eid.sdk.enums

/**
 * Key type of a derived asset.
 */
enum class CryptoTypes {
    EC,
    RSA
}
