package com.lanratec.eid.sdk.managers

import android.os.Build
import android.security.keystore.KeyExpiredException
import android.security.keystore.KeyNotYetValidException
import android.security.keystore.KeyPermanentlyInvalidatedException
import com.lanratec.eid.sdk.utils.BackendLogger
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import javax.crypto.SecretKey
import timber.log.Timber

object CryptoManager {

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

}
