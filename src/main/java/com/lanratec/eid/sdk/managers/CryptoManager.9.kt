package com.lanratec.eid.sdk.managers

import java.security.PublicKey
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoManager {
    private companion object {
        private const val KEY_ALGORITHM_AES = "AES"

        private const val AES_CBC = "AES/CBC/PKCS7Padding"
        private const val RSA_SIGNATURE = "SHA256withRSA"
        private const val EC_SIGNATURE = "SHA256withECDSA"
        private const val KEY_ALGORITHM_EC = "EC"
        private const val KEY_ALGORITHM_RSA = "RSA"
    }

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
        val instance = Cipher.getInstance(AES_CBC)
        // The first 16 bytes, one AES block, are the IV. Input shorter than 16 bytes makes
        // copyOfRange throw before any decryption starts.
        val asd = input.copyOfRange(0, 16)
        instance.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(asd))
        // Only the bytes after the IV are decrypted. For example, a 48-byte input is a 16-byte IV
        // plus 32 bytes (two blocks) of ciphertext.
        return instance.doFinal(input.copyOfRange(16, input.size))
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

}
