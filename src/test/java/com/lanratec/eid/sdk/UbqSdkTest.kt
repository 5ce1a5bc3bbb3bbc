/*
 * Walks the SDK's lifecycle in one test. Calls before set-up and a broken config are refused, and
 * a working set-up lists no identities until one is subscribed. A master key deleted from the key
 * store makes the next set-up report that identity, and reset empties the list.
 */
package com.lanratec.eid.sdk

import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.AssetKeyMaterialInvalidException
import com.lanratec.eid.sdk.exceptions.ConfigurationException
import com.lanratec.eid.sdk.exceptions.NotInitializedException
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class UbqSdkTest {

    @Test
    fun setUpListsTheStoredIdentitiesAndResetClearsThem() {
        // Before any initialize, both checkConfig and assets throw NotInitializedException.
        assertThrows(NotInitializedException::class.java) { UbqSdk.checkConfig() }
        AndroidKeyStoreProvider.install()
        assertThrows(ConfigurationException::class.java) {
            // The cut-off JSON fails as ConfigurationException. The failed set-up leaves the SDK
            // uninitialized, as the next assertion checks.
            UbqSdk.initialize(RuntimeEnvironment.getApplication(), ByteArrayInputStream("{\"domains\":".toByteArray()))
        }
        assertThrows(NotInitializedException::class.java) { UbqSdk.assets }

        Host.initialize()
        UbqSdk.checkConfig()
        assertTrue(UbqSdk.assets.isEmpty())
        val (code, puk) = Host.identity()
        Host.subscribe(code, puk)
        val listed = UbqSdk.assets.single()
        assertEquals(UbqAssetState.ACTIVE, listed.state)
        assertEquals("Stand-in provider 1", listed.getLabel())
        assertEquals("Stand-in provider", listed.idp.name)

        // A master key lost from the device's key store is found when the SDK is set up again
        CryptoManager.deleteKey(listed.asset.masterKeyAlias)
        // Setting up again throws and carries the affected assets: here exactly the one whose key
        // was deleted.
        val invalid = assertThrows(AssetKeyMaterialInvalidException::class.java) { Host.initialize() }
        assertEquals(listOf(listed.uuid), invalid.invalidUbqAssets.map { it.uuid })

        UbqSdk.reset()
        assertTrue(UbqSdk.assets.isEmpty())
    }
}
