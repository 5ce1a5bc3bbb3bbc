package com.lanratec.eid.sdk.managers

import android.os.Build
import androidx.biometric.BiometricPrompt
import com.lanratec.eid.sdk.exceptions.NoKeyException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import timber.log.Timber

class CryptoManager {

    /**
     * Returns null when no key is stored under [alias].
     */
    fun getEcPublicKey(alias: String): PublicKey? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!checkAliasExistence(alias)) {
                null
            } else {
                getKeyStore().getCertificate(alias).publicKey
            }
        } else {
            // Before P, a missing entry yields null, and any entry that is not a PrivateKeyEntry
            // fails the cast.
            getKeyStore().getEntry(alias, null)?.let {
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
                encryptEc(input, getKeyStore().getKey(alias, null) as PrivateKey, biometricPrompt, promptInfo)
            } else {
                val entry = getKeyStore().getEntry(alias, null)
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

}
