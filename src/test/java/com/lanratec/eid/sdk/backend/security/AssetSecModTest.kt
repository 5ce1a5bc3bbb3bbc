/*
 * Checks AssetSecMod's key handling against its own rebuild from standard JCA primitives. The
 * first test binds with a freshly generated RSA key pair. It recovers the phone random from the
 * answer buffer and rebuilds the master key as SHA-256 of phone random, key block and token. It
 * then checks both request keys against that master: direction 1 for display decryption and
 * direction 2 for entry encryption. The second test round-trips wrapped keys. setUp installs the
 * key store provider before the factory runs, so each test gets a newly created module.
 */
package com.lanratec.eid.sdk.backend.security

import com.lanratec.eid.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class AssetSecModTest {
    private lateinit var secMod: AssetSecMod

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        secMod = AssetSecModFactory.create(RuntimeEnvironment.getApplication())
    }

    /**
     * Fills a new array from SecureRandom, so every run uses different tokens, key blocks and IVs.
     */
    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }
    /**
     * Feeds the parts into one digest in order, so sha256(a, b) is the digest of a followed by b.
     */
    private fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }
    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray) =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(data)
    /**
     * Derives a per-request key. The digest of token, nonce and direction byte is 32 bytes, two
     * AES blocks, so ECB with NoPadding under the master key gives 32 bytes of key.
     */
    private fun requestKey(master: ByteArray, token: ByteArray, nonce: ByteArray, direction: Byte) =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(master, "AES")) }
            .doFinal(sha256(token, nonce, byteArrayOf(direction)))

    @Test
    fun theProviderDerivesTheMasterKeyOfTheBindAnswerAndBothDirectionsInvert() {
        val provider = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val token = random(16)
        val keyBlock = random(60)
        val sessionIv = random(16)
        // The test reads bytes 16 to 128 as the AES-encrypted issue response and bytes 128 to 384
        // as RSA ciphertext, which is 256 bytes for a 2048-bit key.
        val answer = ByteBuffer.allocate(384)
        // The empty array passed here is hashed into the response; the expected plaintext below
        // ends with the digest of the same empty array.
        secMod.getAesEncryptedIssueResponse(token, sessionIv, keyBlock, random(16), answer, ByteArray(0), "master-test")
        secMod.getEncryptedPhoneRandom(answer, provider.public as RSAPublicKey)
        val bytes = answer.array()
        val phoneRandom = Cipher.getInstance(AssetSecMod.RSA_ENCRYPTION)
            .apply { init(Cipher.DECRYPT_MODE, provider.private) }.doFinal(bytes, 128, 256)
        val master = sha256(phoneRandom, keyBlock, token)
        // The plaintext is 60 + 16 + 32 = 108 bytes. PKCS5 pads it to 112, which is exactly the
        // span from 16 to 128.
        assertArrayEquals(keyBlock + token + sha256(ByteArray(0)),
            aes(Cipher.DECRYPT_MODE, master, sessionIv, bytes.copyOfRange(16, 128)))

        val nonce = random(20)
        val iv = random(16)
        val secret = random(16)
        val display = ByteBuffer.allocate(16)
        secMod.decryptWithDisplayKey(false, token, iv, nonce,
            aes(Cipher.ENCRYPT_MODE, requestKey(master, token, nonce, 1), iv, secret), display, "master-test", false)
        assertArrayEquals(secret, display.array())

        // The 48 input bytes encrypt to 64 bytes with a full padding block, so the 80-byte buffer
        // has room to spare and only its first 64 bytes are compared.
        val entry = ByteBuffer.allocate(80)
        val input = random(48)
        secMod.encryptWithEntryKey(false, token, iv, nonce, input, entry, "AES/CBC/PKCS5Padding", "master-test", false)
        val entryKey = requestKey(master, token, nonce, 2)
        assertArrayEquals(input, aes(Cipher.DECRYPT_MODE, entryKey, iv, entry.array().copyOfRange(0, 64)))

        // No master key was bound under this alias, so the request fails with
        // GeneralSecurityException.
        assertThrows(GeneralSecurityException::class.java) {
            secMod.decryptWithDisplayKey(false, token, iv, nonce, ByteArray(32), ByteBuffer.allocate(16), "unknown", false)
        }
    }

    @Test
    fun wrappedKeysUnwrapWithOrWithoutTheirIv() {
        val key = random(32)
        // unwrapArbitraryKey is given the same IV flag that wrapArbitraryKey used, in both the
        // true and the false case.
        assertArrayEquals(key, secMod.unwrapArbitraryKey(secMod.wrapArbitraryKey(key, true), true))
        assertArrayEquals(key, secMod.unwrapArbitraryKey(secMod.wrapArbitraryKey(key, false), false))
    }
}
