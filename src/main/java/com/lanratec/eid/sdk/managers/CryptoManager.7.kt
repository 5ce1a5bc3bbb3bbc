package com.lanratec.eid.sdk.managers

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.PublicKey
import javax.crypto.Cipher

class CryptoManager {

    // Encrypts the input with a fresh transport AES key and wraps that key with the RSA public key.
    fun wrapRSA(input: ByteArray, key: PublicKey): WrappedKeyResult {
        val aes = generateTransportAESKey()
        val encb = encryptRSA(aes.encoded, key)
        val encd = encryptCBC(input, aes)
        return WrappedKeyResult(encb, encd.data)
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
}
