package com.lanratec.eid.sdk.managers

import android.security.keystore.KeyProperties
import androidx.biometric.BiometricPrompt
import java.security.KeyStore
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import timber.log.Timber

class CryptoManager {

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

    companion object {

        private const val AES_MODE_GCM_NO_PADDING = KeyProperties.KEY_ALGORITHM_AES +
                "/" + KeyProperties.BLOCK_MODE_GCM +
                "/" + KeyProperties.ENCRYPTION_PADDING_NONE
    }
}
