/*
 * Runs CryptoManager against the key store provider installed before each test. One test imports
 * an AES key under an alias, seals and opens data with GCM, checks the key with a cipher
 * transformation and deletes it. The other creates an EC device key pair, signs with it and
 * verifies with the public key. Once a key is deleted, every lookup returns false or null rather
 * than throwing.
 */
package com.lanratec.eid.sdk.managers

import com.lanratec.eid.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
    }

    @Test
    fun anImportedKeyIsFoundUsedCheckedAndDeleted() {
        CryptoManager.importAESKey(CryptoManager.generateRandomBytes(32), "aes")
        assertTrue(CryptoManager.checkAliasExistence("aes"))
        val key = CryptoManager.getKey("aes")!!
        val sealed = CryptoManager.encryptGCM("secret".toByteArray(), key)
        // Only sealed.data is passed back, so everything decryption needs beyond the key travels
        // inside it.
        assertArrayEquals("secret".toByteArray(), CryptoManager.decryptGCM(sealed.data, key))
        assertTrue(CryptoManager.checkKeyValidity("aes", "AES/ECB/NoPadding"))

        CryptoManager.deleteKey("aes")
        assertFalse(CryptoManager.checkAliasExistence("aes"))
        assertNull(CryptoManager.getKey("aes"))
        // For an alias that no longer exists, the validity check returns false.
        assertFalse(CryptoManager.checkKeyValidity("aes", "AES/ECB/NoPadding"))
    }

    @Test
    fun aDeviceKeySignsWhatItsPublicKeyVerifies() {
        val publicKey = CryptoManager.generateEcKeyPair("device")
        assertTrue(CryptoManager.checkPrivateKeyAliasExistenceAndValid("device"))
        // Produces a signature with the stored private key, which the returned public key then
        // verifies.
        val signature = CryptoManager.encryptEcKey("data".toByteArray(), "device")!!
        assertTrue(CryptoManager.verifySignature(signature, "data".toByteArray(), publicKey, isEc = true))
        // The same signature over a different message is refused.
        assertFalse(CryptoManager.verifySignature(signature, "other".toByteArray(), publicKey, isEc = true))
        CryptoManager.deleteKey("device")
        assertFalse(CryptoManager.checkPrivateKeyAliasExistenceAndValid("device"))
    }
}
