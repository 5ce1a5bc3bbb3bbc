package com.lanratec.eid.sdk.managers

import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import kotlin.collections.copyOfRange

@Suppress("NewApi")
object CryptoManager {
    const val EC_SIGNATURE_INVALID_LENGTH = 69
    const val EC_SIGNATURE_MAX_ATTEMPTS = 5
    private val kekKeyDaysValid = 3
    private val ecKeySize = 256

    /**
     * Unlike defaultKeyProtection, also permits ECB and unpadded use.
     */
    private val keyProtection = KeyProtection.Builder(
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_ECB)
        .setEncryptionPaddings(
            KeyProperties.ENCRYPTION_PADDING_PKCS7, KeyProperties.ENCRYPTION_PADDING_NONE
        )
        .build()

    private val defaultKeyProtection = KeyProtection.Builder(
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        .build()

    /**
     * Combined form is the 12-byte IV followed by the data, so getDataWithIv output feeds back
     * into the one-argument constructor; inputs shorter than 12 bytes throw.
     */
    class GCMObject(private val data: ByteArray, private val iv: ByteArray) {
        // The first 12 bytes are the IV, the rest is the encrypted data.
        constructor(dataWithIv: ByteArray) : this(
            dataWithIv.copyOfRange(fromIndex = 12, toIndex = dataWithIv.size),
            dataWithIv.copyOfRange(fromIndex = 0, toIndex = 12)
        )

        fun getData() = data

        fun getIv() = iv

        fun getDataWithIv() = iv + data

        // Arrays are compared by content, not reference, so equal bytes make equal objects.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as GCMObject
            if (!data.contentEquals(other.data)) return false
            return iv.contentEquals(other.iv)
        }

        // Built from content hashes so equal objects hash alike.
        override fun hashCode(): Int = 31 * data.contentHashCode() + iv.contentHashCode()

        override fun toString(): String {
            return "GCMObject(data=${data.contentToString()}, iv=${iv.contentToString()})"
        }
    }
}
