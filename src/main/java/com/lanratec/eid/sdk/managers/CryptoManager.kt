package com.lanratec.eid.sdk.managers

import android.os.Build
import android.security.keystore.KeyExpiredException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyNotYetValidException
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import android.util.Base64
import androidx.biometric.BiometricPrompt
import com.lanratec.eid.sdk.exceptions.NoKeyException
import com.lanratec.eid.sdk.utils.BackendLogger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import java.util.Date
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.collections.copyOfRange
import timber.log.Timber

@Suppress("NewApi")
object CryptoManager {
    const val EC_SIGNATURE_INVALID_LENGTH = 69
    const val EC_SIGNATURE_MAX_ATTEMPTS = 5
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

    private val cbcKeyProtection = KeyProtection.Builder(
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
        var isInsideSecureHardware = false

        try {
            //get the key information
            val keyFactory: SecretKeyFactory = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
            val keyInfo: KeyInfo = keyFactory.getKeySpec(key, KeyInfo::class.java) as KeyInfo

            //check if key is secure
            isInsideSecureHardware = keyInfo.isInsideSecureHardware

            BackendLogger.i("isInSecureHardware: %s", keyInfo.isInsideSecureHardware)
            deleteKey("test")
        } catch(e: InvalidKeySpecException) {
            // The test key is removed on this path too, so a failed check leaves nothing stored
            // under "test".
            deleteKey("test")
            return false
        }
        return isInsideSecureHardware
    }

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

    /**
     * Returns false for an empty keystore.
     */
    fun checkAliasExistence(alias: String): Boolean {
        val aliases = keyStore.aliases()
        while (aliases.hasMoreElements()) {
            val element = aliases.nextElement()
            if (element == alias) return true
        }
        return false
    }

    fun checkPrivateKeyAliasExistenceAndValid(alias: String, doIfInvalid: () -> Unit = {}): Boolean {
        var key: PrivateKey? = null
        try {
            key = getPrivateKey(alias)
            // A missing key is reported as absent without running doIfInvalid.
            if (key == null) {
                return false
            }
            // Non-EC keys fail initSign and fall to the generic catch, so they count as invalid.
            val signature: Signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(key)
            signature.update("test".toByteArray())
            // Signing a fixed test payload makes the keystore actually use the key, so OS
            // invalidation or validity-period errors show up here instead of at real use. A
            // SignatureException still counts as an existing key.
            signature.sign()
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            // This is invalidated by OS
            Timber.w("Key has been invalidated by OS.")
            BackendLogger.i("Invalid key: $alias, error: $e")
        } catch (e: KeyNotYetValidException) {
            Timber.w("Key is not yet valid.")
            BackendLogger.i("Invalid key: $alias, error: $e")
        } catch (e: KeyExpiredException) {
            Timber.w("Key expired by OS.")
            BackendLogger.i("Invalid key: $alias, error: $e")
        } catch (e: SignatureException) {
            // Key exists.
            return true
        } catch (e: Exception) {
            Timber.w("Key invalid.")
            Timber.w(e, "Invalid key: $alias")
        }

        // Reached only after a caught key failure; never when the key is missing or the test
        // signature succeeds.
        doIfInvalid.invoke()

        return false
    }

    fun getKey(alias: String): SecretKey? {
        // The entry must be a SecretKeyEntry, or the cast below throws.
        val entry = keyStore.getEntry(alias, null)
        return entry?.let {
            BackendLogger.i("key alias: %s, found entry", alias)
            (it as KeyStore.SecretKeyEntry).secretKey
        }
    }

    private fun getPrivateKey(alias: String): PrivateKey? {
        // On API 28 and above the alias is checked for existence before the key is read.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val exists = checkAliasExistence(alias)
            if (exists) {
                keyStore.getKey(alias, null) as PrivateKey
            } else {
                null
            }
        } else {
            (keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry?)?.privateKey
        }
    }

    /**
     * Returns null when no key is stored under [alias].
     */
    fun getEcPublicKey(alias: String): PublicKey? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!checkAliasExistence(alias)) {
                null
            } else {
                keyStore.getCertificate(alias).publicKey
            }
        } else {
            // Before P, a missing entry yields null, and any entry that is not a PrivateKeyEntry
            // fails the cast.
            keyStore.getEntry(alias, null)?.let {
                (it as KeyStore.PrivateKeyEntry).certificate.publicKey
            }
        }
    }

    fun encryptEcKey(
        input: ByteArray,
        alias: String,
        biometricPrompt: BiometricPrompt? = null,
        promptInfo: BiometricPrompt.PromptInfo? = null
    ): ByteArray? {
        if (!checkAliasExistence(alias)) {
            throw NoKeyException("Cryptographic key is not found.")
        }

        var result: ByteArray? = null
        // Starting at 69 forces at least one signing pass. After five passes the last result is
        // returned even if it is still 69 bytes.
        var signatureSize = 69
        var attempts = 0
        // Signs again while the signature is 69 bytes long, at most five times.
        while (signatureSize == 69 && attempts < 5) {
            val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                encryptEc(input, keyStore.getKey(alias, null) as PrivateKey, biometricPrompt, promptInfo)
            } else {
                val entry = keyStore.getEntry(alias, null)
                    ?: throw NoKeyException("Cryptographic key is not found.")
                encryptEc(input, entry as KeyStore.PrivateKeyEntry, biometricPrompt, promptInfo)
            }
            result = current
            // A null result means signing went to the biometric prompt, so there is no retry and
            // null is returned at once.
            if (current == null) {
                return null
            }
            signatureSize = current.size
            attempts++
        }
        return result
    }

    fun encryptEc(
        input: ByteArray,
        key: PrivateKey,
        biometricPrompt: BiometricPrompt?,
        promptInfo: BiometricPrompt.PromptInfo?,
    ): ByteArray? {
        val signature = Signature.getInstance("SHA256withECDSA")
        // The Signature is initialized before it is wrapped in the CryptoObject handed to the
        // prompt.
        signature.initSign(key)

        when {
            biometricPrompt != null && promptInfo != null -> {
                Timber.i("Signing with biometrics!")
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
            }

            else -> {
                signature.update(input)
                return signature.sign()
            }
        }
        // On the biometric path nothing is signed here, because the prompt owns the signing, so
        // callers receive null.
        return null
    }

    fun encryptEc(
        input: ByteArray,
        key: KeyStore.PrivateKeyEntry,
        biometricPrompt: BiometricPrompt? = null,
        promptInfo: BiometricPrompt.PromptInfo? = null
    ): ByteArray? {
        val signSE = Signature.getInstance("SHA256withECDSA")
        signSE.initSign(key.privateKey)
        // With a prompt, signing finishes after authentication: this returns null and the caller
        // passes the callback's CryptoObject to processData. initSign must run first because the
        // prompt wraps an already initialised Signature.
        if (biometricPrompt != null && promptInfo != null) {
            Timber.i("Signing with biometrics!")
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signSE))
        } else {
            signSE.update(input)
            return signSE.sign()
        }
        return null
    }

    fun processData(
        cryptoObject: BiometricPrompt.CryptoObject?,
        input: ByteArray
    ): ByteArray? {
        // A null CryptoObject, or one without a Signature, yields null rather than throwing.
        cryptoObject?.signature?.update(input)
        return cryptoObject?.signature?.sign()
    }

    fun encryptGCM(input: ByteArray, key: SecretKey): CipherResult {
        // No IV is supplied, so the cipher picks one at init. It is returned with the ciphertext
        // because decryption needs it.
        val cipher = Cipher.getInstance(AES_MODE_GCM_NO_PADDING).apply {
            init(Cipher.ENCRYPT_MODE, key)
        }
        return CipherResult(cipher.doFinal(input), cipher.iv)
    }

    fun decryptGCM(input: ByteArray, key: SecretKey): ByteArray {
        val cipherResult = CipherResult(input)

        val cipher = Cipher.getInstance(AES_MODE_GCM_NO_PADDING)
        // The 128-bit tag length must match the tag length used when encrypting.
        val spec = GCMParameterSpec(128, cipherResult.iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        return cipher.doFinal(cipherResult.dataBinEncrypted)
    }

    fun encryptCBC(input: ByteArray, key: SecretKey): CipherResult {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding").apply {
            init(Cipher.ENCRYPT_MODE, key)
        }
        return CipherResult(cipher.doFinal(input), cipher.iv)
    }

    fun decryptCBC(input: ByteArray, key: SecretKey): ByteArray {
        // Input shorter than 16 bytes throws when the IV is sliced off.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // The first 16 bytes hold the IV, the rest is the ciphertext
        val spec = IvParameterSpec(input.copyOfRange(0, 16))
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        return cipher.doFinal(input.copyOfRange(16, input.size))
    }

    private const val AES_MODE_GCM_NO_PADDING = KeyProperties.KEY_ALGORITHM_AES +
            "/" + KeyProperties.BLOCK_MODE_GCM +
            "/" + KeyProperties.ENCRYPTION_PADDING_NONE

    // Encrypts the input with a fresh transport AES key and wraps that key with the RSA public key.
    fun wrapRSA(input: ByteArray, key: PublicKey): WrappedKeyResult {
        val transportKey = generateTransportAESKey()
        val encryptedKey = encryptRSA(transportKey.encoded, key)
        val encrypted = encryptCBC(input, transportKey)
        return WrappedKeyResult(encryptedKey, encrypted.data)
    }

    fun encryptRSA(input: ByteArray, key: PublicKey): ByteArray {
        // PKCS#1 v1.5 padding caps input at the modulus size in bytes minus 11, e.g. 256 - 11 =
        // 245 bytes for a 2048-bit key; longer input fails in doFinal.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal(input)
    }

    fun generateRSAKeyPair(alias: String, biometricsOnly: Boolean = false): ByteArray {
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

        val keyGenSpecBuilder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN)
        keyGenSpecBuilder.setKeySize(2048)
        // Decryption is limited to PKCS1 padding, matching what encryptRSA uses.
        keyGenSpecBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
        keyGenSpecBuilder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
        if (biometricsOnly) {
            // Require user authentication for every use of the key.
            keyGenSpecBuilder.setUserAuthenticationRequired(true)
            keyGenSpecBuilder.setUserAuthenticationValidityDurationSeconds(0)
        }

        keyPairGenerator.initialize(keyGenSpecBuilder.build())
        // Only the X.509-encoded public key is returned; the private key stays in AndroidKeyStore
        // under alias.
        return keyPairGenerator.generateKeyPair().public.encoded
    }

    //region Key pair generation

    /**
     * Generates EC keypair for us with Secp256r1 with Keystore
     */
    fun generateEcKeyPair(alias: String, biometricsOnly: Boolean = false): ByteArray
    {
        Timber.i("Generating EC keypair")

        var keyPairGenerator: KeyPairGenerator

        try
        {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            val keyGenParamsBuilder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            // The key size must match the curve set on the next line: 256 bits for secp256r1.
            keyGenParamsBuilder.setKeySize(ecKeySize)
            keyGenParamsBuilder.setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            keyGenParamsBuilder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            if (biometricsOnly)
            {
                keyGenParamsBuilder.setUserAuthenticationRequired(true)

                // Set validation duration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    // A timeout of 0 with AUTH_BIOMETRIC_STRONG requires a strong biometric for
                    // every use of the key.
                    keyGenParamsBuilder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                }
                else
                {
                    // Before API 30, a duration of -1 means the user must authenticate for every
                    // use of the key.
                    keyGenParamsBuilder.setUserAuthenticationValidityDurationSeconds(-1)
                }
            }

            val keyGenParams = keyGenParamsBuilder.build()
            keyPairGenerator.initialize(keyGenParams)
            val keyPair = keyPairGenerator.generateKeyPair()
            // Only the X.509-encoded public key leaves this method. The private key stays in
            // AndroidKeyStore under the given alias.
            return keyPair.public.encoded
        }
        catch (e: Exception)
        {
            // The first attempt asked for SHA-256 and SHA-512 and the retry asks for SHA-256
            // alone. If the retry also throws, the exception reaches the caller.
            BackendLogger.i("Unable to generate key, trying only SHA256")
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            val keyGenParamsBuilder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            keyGenParamsBuilder.setKeySize(ecKeySize)
            keyGenParamsBuilder.setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            keyGenParamsBuilder.setDigests(KeyProperties.DIGEST_SHA256)
            if (biometricsOnly)
            {
                keyGenParamsBuilder.setUserAuthenticationRequired(true)

                // Set validation duration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    keyGenParamsBuilder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                }
                else
                {
                    keyGenParamsBuilder.setUserAuthenticationValidityDurationSeconds(-1)
                }
            }

            val keyGenParams = keyGenParamsBuilder.build()
            keyPairGenerator.initialize(keyGenParams)
            val keyPair = keyPairGenerator.generateKeyPair()
            return keyPair.public.encoded
        }
    }

    //endregion

    //region Generate keys

    /**
     * Generates a random AES key
     */
    fun generateAESKey(keySize: Int = 32): SecretKey
    {
        val secureRandom: Random = SecureRandom()
        val keyBytes = ByteArray(keySize)
        secureRandom.nextBytes(keyBytes)
        // keySize counts bytes, not bits, so the default of 32 gives a 256-bit AES key.
        return SecretKeySpec(keyBytes, 0, keyBytes.size, "AES")
    }

    //endregion

    //region Encryptions

    fun encryptRSAKey(keyToEncrypt: SecretKey, key: PublicKey): ByteArray
    {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)

        // PKCS#1 padding limits the input to the modulus length minus 11 bytes. For a 2048-bit key
        // that is 245 bytes, so a 32-byte AES key fits.
        return cipher.doFinal(keyToEncrypt.encoded)
    }

    /**
     * Encrypts a key with an AES key in CBC mode
     */
    fun encryptCBCKey(keyToEncrypt: SecretKey, key: SecretKey): EncryptedKeyWithIv
    {
        //Generate cipher
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // No IV is supplied, so the cipher creates a random one. It is read back below and must be
        // stored with the ciphertext to decrypt it.
        cipher.init(Cipher.ENCRYPT_MODE, key)

        //Return encrypted key
        val encryptedKey = cipher.doFinal(keyToEncrypt.encoded)!!
        val iv = cipher.iv

        return EncryptedKeyWithIv(encryptedKey, iv)
    }

    //endregion

    //region RSA public key

    /**
     * Generates a public RSA key based on a string
     */
    fun generatePublicKeyFromString(key: String): PublicKey?
    {
        // The header is removed only when a single "\n" follows it. Base64.DEFAULT skips any line
        // breaks left in the body.
        val keyByteArray = Base64.decode(key.replace("-----BEGIN PUBLIC KEY-----\n", "").replace("-----END PUBLIC KEY-----", ""), Base64.DEFAULT)!!
        return generatePublicKeyFromBytes(keyByteArray)
    }

    fun generatePublicKeyFromBytes(key: ByteArray, algorithm: String = "RSA"): PublicKey?
    {
        // The bytes must be DER SubjectPublicKeyInfo for the given algorithm, or generatePublic
        // throws.
        return KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(key))
    }

    fun generateRandomBytes(length: Int): ByteArray
    {
        val secureRandom: Random = SecureRandom()
        val keyBytes = ByteArray(length)
        secureRandom.nextBytes(keyBytes)

        return keyBytes
    }

    //endregion

    //region Class definitions

    /**
     * This class is used to move both the encrypted AES and IV at the same time
     */
    class EncryptedKeyWithIv(var encryptedKey: ByteArray, var iv: ByteArray)

    //endregion

    private const val KEY_ALGORITHM_AES = "AES"

    private const val AES_CBC = "AES/CBC/PKCS7Padding"
    private const val RSA_SIGNATURE = "SHA256withRSA"
    private const val EC_SIGNATURE = "SHA256withECDSA"
    private const val KEY_ALGORITHM_EC = "EC"
    private const val KEY_ALGORITHM_RSA = "RSA"

    /**
     * The whole array becomes the key. An empty array makes SecretKeySpec throw, and a wrong AES
     * length only fails later at cipher init.
     */
    fun generateAesKeyObjectFromBytes(keyData: ByteArray): SecretKey {
        return SecretKeySpec(keyData, 0, keyData.size, KEY_ALGORITHM_AES)
    }

    /**
     * Encrypts a byte array using AES with the key stored under [keyAlias].
     *
     * This function performs AES encryption on the provided [input] data using the cryptographic key identified by the given [keyAlias].
     * The transformation used is "AES/CBC/PKCS7Padding" by default.
     *
     * @param input The byte array to be encrypted.
     * @param keyAlias The alias of the AES key.
     * @param transformation The AES cipher transformation to use. Defaults to "AES/CBC/PKCS7Padding".
     * @return The encrypted byte array as a result of the AES encryption.
     * @throws javax.crypto.NoSuchPaddingException if the specified padding scheme is not available.
     * @throws java.security.NoSuchAlgorithmException if the specified encryption algorithm is not available.
     * @throws javax.crypto.IllegalBlockSizeException if this cipher is a block cipher and no padding has been requested.
     * @throws java.security.InvalidKeyException if the key is invalid.
     */
    fun encryptWithAesKey(input: ByteArray, keyAlias: String, transformation: String? = null): ByteArray {
        // A null transformation falls back to AES/CBC/PKCS7Padding. No IV is passed to init, and
        // the returned bytes hold ciphertext only, with no IV prefix.
        val instance = Cipher.getInstance(transformation ?: AES_CBC)
        instance.init(Cipher.ENCRYPT_MODE, getKey(keyAlias))
        return instance.doFinal(input)
    }

    /**
     * Decrypts the given input data using the AES KEK (Key Encryption Key) identified by [vaultUuid].
     *
     * This function retrieves the AES key associated with the provided [vaultUuid],
     * extracts the IV (Initialization Vector) from the first 16 bytes of the input, and decrypts the remaining
     * payload using AES/CBC/PKCS7Padding transformation.
     *
     * @param input The input byte array containing the IV followed by the encrypted data.
     * @param vaultUuid The alias of the AES KEK key.
     * @return The decrypted byte array
     *
     * @throws java.security.InvalidKeyException if the key is invalid.
     * @throws java.security.GeneralSecurityException if an error occurs during decryption.
     */
    fun decryptWithKekKey(input: ByteArray, vaultUuid: String): ByteArray {
        val key = getKey(vaultUuid)
        val cipher = Cipher.getInstance(AES_CBC)
        // The first 16 bytes, one AES block, are the IV. Input shorter than 16 bytes makes
        // copyOfRange throw before any decryption starts.
        val iv = input.copyOfRange(0, 16)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        // Only the bytes after the IV are decrypted. For example, a 48-byte input is a 16-byte IV
        // plus 32 bytes (two blocks) of ciphertext.
        return cipher.doFinal(input.copyOfRange(16, input.size))
    }

    /**
     * Verifies the signature [message] over [verification] using a raw public key.
     *
     * This function constructs a public key from the provided [key] byte array, determines the key algorithm
     * based on the [isEc] flag, and then delegates the verification to the overloaded [verifySignature] function.
     *
     * @param message The signature to be verified.
     * @param verification The original data that was signed.
     * @param key The public key as a [ByteArray].
     * @param isEc If true, uses an EC key and ECDSA; if false, uses RSA.
     *
     * @return true if the signature is valid for the given [verification] and [key], false otherwise
     * (also when no public key can be built from [key]).
     */
    fun verifySignature(message: ByteArray, verification: ByteArray, key: ByteArray, isEc: Boolean = false): Boolean {
        val algorithm = if (isEc) KEY_ALGORITHM_EC else KEY_ALGORITHM_RSA
        // A key that yields no public key gives false instead of an exception.
        generatePublicKeyFromBytes(key, algorithm)?.let { publicKey ->
            return verifySignature(message, verification, publicKey, isEc)
        }
        return false
    }

    /**
     * Verifies the signature [message] over [verification] using the provided [key].
     *
     * This function checks if the given signature is valid for the provided data using the specified public key.
     * The verification algorithm used depends on the [isEc] parameter, which determines whether the key
     * is an EC (Elliptic Curve) key or an RSA key.
     *
     * @param message The signature to be verified, represented as a byte array.
     * @param verification The original data that was signed, represented as a byte array.
     * @param key The [PublicKey] object used to verify the signature.
     * @param isEc A boolean flag indicating whether the key is an EC key. Defaults to `false` (RSA).
     * @return `true` if the signature is valid, `false` otherwise.
     */
    fun verifySignature(message: ByteArray, verification: ByteArray, key: PublicKey, isEc: Boolean = false): Boolean {
        // isEc picks both the key algorithm and the signature scheme, so the two always match. A
        // mismatched pair would fail in initVerify.
        val algorithm = if (isEc) EC_SIGNATURE else RSA_SIGNATURE
        val sig = Signature.getInstance(algorithm)
        sig.initVerify(key)
        sig.update(verification)
        // Here message is the signature and verification is the signed data. A well-formed but
        // wrong signature returns false, while a malformed one can throw SignatureException.
        return sig.verify(message)
    }

    /**
     * Removes the key stored under [alias]; a missing alias is no error.
     */
    fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
    }

    /**
     * Whether the key under [alias] can still be used with [transformation]: false when it is
     * missing, invalidated, expired or not allowed for it.
     */
    fun checkKeyValidity(alias: String, transformation: String): Boolean {
        return try {
            val key = getKey(alias) ?: return false
            Cipher.getInstance(transformation).init(Cipher.DECRYPT_MODE, key)
            true
        } catch (e: Exception) {
            BackendLogger.i("Invalid key: $alias, error: $e")
            false
        }
    }

    /**
     * Ciphertext with its IV; [data] is the IV followed by the ciphertext, and the one-argument
     * form takes a GCM result back apart at its 12-byte IV.
     */
    class CipherResult(val dataBinEncrypted: ByteArray, val iv: ByteArray) {
        constructor(data: ByteArray) : this(data.copyOfRange(12, data.size), data.copyOfRange(0, 12))

        val data: ByteArray
            get() = iv + dataBinEncrypted
    }
}

/** The wrapped transport key with the data it encrypted. */
typealias WrappedKeyResult = CryptoManager.WrapObject
