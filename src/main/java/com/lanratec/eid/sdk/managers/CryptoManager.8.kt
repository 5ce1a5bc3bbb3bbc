package com.lanratec.eid.sdk.managers

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.lanratec.eid.sdk.utils.BackendLogger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

object CryptoManager
{
    //region Private constants

    private val ecKeySize = 256

    //endregion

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
}
