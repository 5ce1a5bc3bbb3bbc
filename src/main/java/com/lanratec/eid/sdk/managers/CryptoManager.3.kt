package com.lanratec.eid.sdk.managers

import android.os.Build
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import java.util.Random
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

public class CryptoManager {

    /**
     * KEK entries use CBC with PKCS7 padding and stop being usable kekKeyDaysValid (90) days after
     * import.
     */
    private fun keyProtectionKek(): KeyProtection = KeyProtection.Builder(
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setKeyValidityEnd(getDaysInFuture(kekKeyDaysValid))
            .build()

    /**
     * Calendar.add rolls over month and year ends, so adding 90 days near year end gives a date in
     * the next year.
     */
    private fun getDaysInFuture(daysInFuture: Int): Date {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, daysInFuture)
        return cal.time
    }


    /**
     * Each access builds and loads a fresh AndroidKeyStore instance. AndroidKeyStore must be
     * loaded with a null parameter before any entry can be read or written.
     */
    private val keyStore: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }

    /**
     * toByte keeps the low 8 bits, so 0xFF becomes -1.
     */
    private fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

    internal companion object {
        /**
         * GCM needs no padding. Every import that passes no protection shares this single
         * instance.
         */
        private val defaultKeyProtection: KeyProtection = KeyProtection.Builder(
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // setUnlockedDeviceRequired is only available from Android 9 (API 28)
            if (Build.VERSION.SDK_INT >= 28) {
                setUnlockedDeviceRequired(true)
            }
        }.build()

        private val kekKeyDaysValid: Int = 90
    }

    /**
     * The default of 32 random bytes gives a 256-bit AES key.
     */
    private fun generateTransportAESKey(keySize: Int = 32): SecretKey {
        val random: Random = SecureRandom()
        val aesKey = ByteArray(keySize).apply {
            random.nextBytes(this)
        }
        return SecretKeySpec(aesKey, 0, aesKey.size, "AES")
    }

    /**
     * Imports an AES key in clear text to the Android Keystore.
     * @param key_data a byte array containing the AES key data.
     * @param alias the alias for the key.
     * @param isKek Flag used to know if the key to be imported is a KEK; a KEK is stored with the KEK protection
     * instead of the default key protection.
     */
    public fun importAESKey(key_data: ByteArray, alias: String, isKek: Boolean = false) {
        // Remove any previous key with the same key alias.
        if (checkAliasExistence(alias)) {
            deleteKey(alias)
        }
        // SecretKeySpec throws IllegalArgumentException on empty key_data, and the catch below
        // does not handle it.
        val secretKeySpec = SecretKeySpec(key_data, "AES")
        val encryptedSecretKeyEntry = KeyStore.SecretKeyEntry(secretKeySpec)
        try {
            keyStore.setEntry(alias, encryptedSecretKeyEntry,
                    if (isKek) keyProtectionKek() else defaultKeyProtection)
        } catch (e: KeyStoreException) {
            // A rejected import is only logged, and the method returns normally.
            Timber.e("KeystoreException: %s, error: %s", "Invalid key imported!",
                    e.message)
        }
    }

    /**
     * Imports a AES key in clear text to the Android Keystore.
     * @param alias the alias for the key.
     * @param key_data a byte array containing the AES key data.
     * @param keyProtection Protection applied to the imported key. The default is [CryptoManager.defaultKeyProtection].
     * @return the secret key built from the given key data.
     */
    public fun importAESKey(
            alias: String,
            key_data: ByteArray,
            keyProtection: KeyProtection = defaultKeyProtection
                   ): SecretKey {
        // Remove any previous key with the same key alias.
        if (checkAliasExistence(alias)) {
            deleteKey(alias)
        }
        val secretKeySpec = SecretKeySpec(key_data, "AES")
        val encryptedSecretKeyEntry = KeyStore.SecretKeyEntry(secretKeySpec)
        try {
            keyStore.setEntry(alias, encryptedSecretKeyEntry, keyProtection)
        } catch (e: KeyStoreException) {
            Timber.e("KeystoreException: %s, error: %s", "Invalid key imported!",
                    e.message)
        }
        // This key is built from key_data in memory, not read back from the keystore, so it is
        // returned even when setEntry failed.
        return encryptedSecretKeyEntry.secretKey
    }

}
