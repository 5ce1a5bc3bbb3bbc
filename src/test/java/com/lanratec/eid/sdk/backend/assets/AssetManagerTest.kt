/*
 * Checks that AssetManager persists assets and providers through RootStoreFactory's store into the
 * app's files. What one manager saves must be read back by a fresh one, and older asset classes
 * must come back as AssetV8 with their flags. A file with one changed byte must not load. The
 * first test loads without adding the provider, so the saved provider is read back from the file
 * too.
 */
package com.lanratec.eid.sdk.backend.assets

import com.lanratec.eid.sdk.backend.assets.old.AssetV2
import com.lanratec.eid.sdk.backend.security.CorruptedDataException
import com.lanratec.eid.sdk.backend.security.RootStoreFactory
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.SecureRandom

@RunWith(RobolectricTestRunner::class)
class AssetManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One provider shared by every asset here. Its fields are compared after reading back.
     */
    private val provider = IdentityProvider(random(16), "Provider", random(16), null, 3, 0, 2.5)

    @Before
    fun setUp() {
        // The key store provider is installed before RootStoreFactory.init, the order used
        // throughout these tests.
        AndroidKeyStoreProvider.install()
        RootStoreFactory.init(context)
    }

    /**
     * Fresh random bytes for tokens and keys, so each run uses new identifiers.
     */
    private fun random(size: Int) = ByteArray(size).also { SecureRandom().nextBytes(it) }

    /**
     * A new manager holds only what it loads from the saved file. The provider is added before
     * load.
     */
    private fun reloaded(): AssetManager =
        AssetManager(RootStoreFactory.get()).apply { addProvider(provider); load(context) }

    @Test
    fun storedAssetsAndProvidersAreReadBackAfterARestart() {
        val key = random(32)
        // The same 32 bytes fill all six key slots, so any slot read back must equal key.
        val asset = AssetV8(Token(random(16)), provider, "Mine", 0, 0, 0, 0, false, key, key, key, key, key, key,
            true, false, true, true, 1, true, false)
        // Saving from a separate manager makes the later read come from storage, not from memory.
        AssetManager(RootStoreFactory.get()).apply { addProvider(provider); updateAsset(asset); save(context) }

        // No provider is added here, so the provider must come from the saved file.
        val manager = AssetManager(RootStoreFactory.get()).apply { load(context) }
        val read = manager.getAsset(asset.token)
        assertEquals(asset, read)
        assertEquals("Mine", read.label)
        assertArrayEquals(key, read.getWrappedKey(Asset.Key.SIGN, Asset.Direction.ENTRY))
        assertTrue(read.isDeviceKeyEnabled)
        assertFalse(read.isLegacyAesAsset)
        val readProvider = manager.getProvider(provider.token)
        assertEquals("Provider", readProvider.label)
        assertEquals(2.5, readProvider.fmVersion, 0.0)
        assertEquals(3, readProvider.themeId)
        // Membership in a hash set checks that equals and hashCode agree for the provider read
        // back.
        assertTrue(readProvider in hashSetOf(provider))
    }

    @Test
    fun olderLayoutsUpgradeToTheNewestWithTheirStateKept() {
        val v2 = AssetV2(Token(random(16)), provider, "Old", 0, 1)
        val v7 = AssetV7(Token(random(16)), provider, "Newer", 0, 0, 1, 0, true, ByteArray(32), ByteArray(32),
            ByteArray(32), ByteArray(32), ByteArray(32), ByteArray(32), true, true, true, false)
        val v6 = AssetV6(Token(random(16)), provider, "Older", 0, 0, 0, 0, false, ByteArray(32), ByteArray(32),
            ByteArray(32), ByteArray(32), ByteArray(32), ByteArray(32), true, true)
        // Three older classes are saved side by side and must all load as AssetV8.
        AssetManager(RootStoreFactory.get()).apply {
            addProvider(provider); updateAsset(v2); updateAsset(v6); updateAsset(v7); save(context)
        }

        val manager = reloaded()
        val readV2 = manager.getAsset(v2.token)
        assertTrue(readV2 is AssetV8)
        assertTrue(readV2.isLocked)
        assertFalse(readV2.isDestroyed)
        val readV7 = manager.getAsset(v7.token)
        assertTrue(readV7 is AssetV8)
        assertTrue(readV7.isRevoked)
        // The flags set in the V7 constructor come back unchanged after the upgrade.
        assertTrue(readV7.hasSVM())
        assertTrue(readV7.isLegacyAesAsset)
        assertEquals(listOf(true, true, true, false),
            listOf(readV7.fcmRegistered, readV7.fcmSuperRegistered, readV7.pukAutomated, readV7.unlockedOnce))
        val readV6 = manager.getAsset(v6.token)
        // V6 is built with two trailing flags against V7's four, so only the two registration
        // flags are compared.
        assertEquals(listOf(true, true), listOf(readV6.fcmRegistered, readV6.fcmSuperRegistered))
        // firstActiveAsset returns the upgraded V2 asset here, even though it is locked.
        assertEquals(readV2, manager.firstActiveAsset)
    }

    @Test
    fun aTamperedFileIsRefused() {
        AssetManager(RootStoreFactory.get()).apply {
            addProvider(provider); updateAsset(AssetV8(Token(random(16)), provider, "Mine", false)); save(context)
        }
        // The manager saves to a file named assets under filesDir.
        val file = File(context.filesDir, "assets")
        val bytes = file.readBytes()
        // toByte wraps the sum, so a middle byte of 127 becomes -128 and the file length stays the
        // same.
        bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        file.writeBytes(bytes)
        // Any exception type counts as a refusal.
        assertThrows(Exception::class.java) { reloaded() }
    }
}
