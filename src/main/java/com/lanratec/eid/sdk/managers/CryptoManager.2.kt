package com.lanratec.eid.sdk.managers

import android.security.keystore.KeyInfo
import com.lanratec.eid.sdk.utils.BackendLogger
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKeyFactory

object CryptoManager {
    /**
     * Holds two byte arrays that are joined with [prefix] placed before [content]
     */
    class PrefixedData(
        val content: ByteArray,
        private val prefix: ByteArray) {

        /** Returns [prefix] followed by [content] */
        fun toByteArray(): ByteArray = prefix + content

        override fun hashCode(): Int {
            var result = content.contentHashCode()
            result = 31 * result + prefix.contentHashCode()
            return result
        }
    }

    /**
     * It represents a wrapped key together with its data
     */
    class WrapObject(
        /** The wrapped key */
        var wrappedKey: ByteArray,
        /** The data */
        var data: ByteArray) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as WrapObject

            // Arrays are compared by content, since == on Kotlin arrays compares references.
            if (!wrappedKey.contentEquals(other.wrappedKey)) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        /**
         * Hashes the same contents that equals compares, so equal objects give equal hash codes.
         */
        override fun hashCode(): Int {
            var result = wrappedKey.contentHashCode()
            result = 31 * result + data.contentHashCode()
            return result
        }

        override fun toString(): String =
            "WrapObject(wrappedKey=${wrappedKey.contentToString()}, data=${data.contentToString()})"
    }

    /**
     * Checks if an encryption key is stored on the device hardware
     * @return True if the key is found on the device hardware, false otherwise
     */
    fun isHardwareBacked() : Boolean {
        //generate a test key
        importAESKey(generateRandomBytes(32), "test")

        //Get the key
        val key = getKey("test")

        //check not null
        if(key == null)
            // A missing key counts as not hardware backed.
            return false

        // Holds whether the key lies inside secure hardware, and is what gets returned. It stays
        // false unless the key info is read.
        var isInsecureKey =  false

        try {
            //get the key information
            val keyFactory: SecretKeyFactory = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            val keyInfo: KeyInfo = keyFactory.getKeySpec(key, KeyInfo::class.java) as KeyInfo

            //check if key is secure
            isInsecureKey = keyInfo.isInsideSecureHardware

            BackendLogger.i("isInSecureHardware: %s", keyInfo.isInsideSecureHardware)
            deleteKey("test")
        } catch(e: InvalidKeySpecException) {
            // The test key is removed on this path too, so a failed check leaves nothing stored
            // under "test".
            deleteKey("test")
            return false
        }
        return isInsecureKey
    }
}
