/*
 * Runs the one-shot asset requests and the push handling against Host, which creates and
 * subscribes a new identity before each test. Identify, revoke, delete and the provider lookup
 * report through ok and fail callbacks; outcome turns these into "done" or the exception once the
 * wait ends. The tests read Host.server's records and pushes to check what the server saw. The
 * push tests hand an intent to GcmBroadcastReceiver, take the service it started and run
 * GcmIntentService on it. ExampleApplication's pushes list then holds what was delivered.
 */
package com.lanratec.eid.sdk.requests

import android.content.Intent
import com.lanratec.eid.example.ExampleApplication
import com.lanratec.eid.sdk.Host
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.gcm.GcmBroadcastReceiver
import com.lanratec.eid.sdk.backend.gcm.GcmIntentService
import com.lanratec.eid.sdk.backend.security.RootStoreFactory
import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.AssetRevokedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class OneShotRequestsTest {
    private lateinit var code: String
    private lateinit var asset: UbqAsset

    @Before
    fun setUp() {
        Host.initialize()
        val (newCode, puk) = Host.identity()
        code = newCode
        asset = Host.subscribe(code, puk) as UbqAsset
    }

    /**
     * Finds the asset by uuid in the SDK's current list, returning null once it has been removed.
     */
    private fun current() = UbqSdk.assets.singleOrNull { it.uuid == asset.uuid }

    /** "done", or the failure. */
    private fun outcome(start: (() -> Unit, (Exception) -> Unit) -> Unit): Any {
        var outcome: Any? = null
        // ok sets "done" and fail stores the exception, so one var tells success from failure.
        start({ outcome = "done" }, { outcome = it })
        Host.await("the request") { outcome != null }
        return outcome!!
    }

    @Test
    fun aLoginCodeIsConfirmedAndAnUnknownOneFails() {
        val login = Host.server.issueLoginCode(code)
        assertEquals("done", outcome { ok, fail -> asset.identify(login, ok, fail) })
        // The server's last record for this identity starts with LOGIN.
        assertTrue(Host.server.records(code).last().startsWith("LOGIN"))
        // A login code works once: identifying again with the same code fails.
        assertTrue(outcome { ok, fail -> asset.identify(login, ok, fail) } is Exception)
    }

    @Test
    fun aLoginCodeNamesItsProviderAndAnUnknownOneFails() {
        val login = Host.server.issueLoginCode(code)
        var provider: Any? = null
        // On success the provider's label is stored, and on failure the exception, both in the
        // same var.
        UbqSdk.getIdentityProvider(login, { provider = it.label }, { provider = it })
        Host.await("the provider") { provider != null }
        assertEquals("Stand-in provider", provider)
        // Reset, so the next wait depends only on the second lookup.
        provider = null
        // This code was never issued, so the lookup fails.
        UbqSdk.getIdentityProvider("123456789", { provider = it }, { provider = it })
        Host.await("the failure") { provider != null }
        assertTrue(provider is Exception)
    }

    @Test
    fun aRevokedAssetListsAsRevokedAndRefusesATransaction() {
        assertEquals("done", outcome { ok, fail -> asset.revoke(ok, fail) })
        // Read again from the list, so the state checked is the one the SDK now holds.
        val revoked = current()!!
        assertEquals(UbqAssetState.REVOKED, revoked.state)
        // startTransaction returns the exception for a revoked asset; no request id is needed.
        assertTrue(Host.startTransaction(revoked, null) is AssetRevokedException)
        assertTrue(Host.server.records(code).contains("REVOKED"))
    }

    @Test
    fun aDeletedAssetIsGoneAfterARestart() {
        assertEquals("done", outcome { ok, fail -> asset.delete(false, ok, fail) })
        assertNull(current())
        // A new AssetManager loaded from the root store and the application acts as a restart, and
        // the deleted token is not found in it.
        val restarted = AssetManager(RootStoreFactory.get()).apply { load(RuntimeEnvironment.getApplication()) }
        assertNull(restarted.getAsset(asset.asset.token))
    }

    @Test
    fun aRevokePushRevokesTheAsset() {
        Host.server.revokeIdentity(code)
        // The server's pushes come as lines. The Revoke line's value after "asset=" goes into the
        // intent.
        val push = Host.server.pushes(code).lines().first { it.startsWith("msg=Revoke") }
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("msg", "Revoke").putExtra("asset", push.substringAfter("asset="))
        val context = RuntimeEnvironment.getApplication()
        GcmBroadcastReceiver().onReceive(context, intent)
        // The receiver does not handle the push itself; it starts GcmIntentService, which is taken
        // from the shadow here.
        val started = shadowOf(context).nextStartedService
        assertEquals(GcmIntentService::class.java.name, started.component!!.className)
        // handleIntent runs the service's work in the test thread, so the state can be checked
        // right after.
        Robolectric.buildIntentService(GcmIntentService::class.java, started).create().handleIntent()
        assertEquals(UbqAssetState.REVOKED, current()!!.state)
    }

    @Test
    fun aPushedRequestReachesTheApp() {
        val id = Host.server.queueRequest(code, "AUTHENTICATE")
        val push = Host.server.pushes(code).lines().first { it.startsWith("msg=Request") }
        val intent = Intent().putExtra("msg", "Request")
            .putExtra("asset", push.substringAfter("asset=").substringBefore(' ')).putExtra("id", id)
        val context = RuntimeEnvironment.getApplication()
        GcmBroadcastReceiver().onReceive(context, intent)
        Robolectric.buildIntentService(GcmIntentService::class.java, shadowOf(context).nextStartedService).create().handleIntent()
        // ExampleApplication gathers delivered requests, and exactly one arrived.
        val pushed = (context as ExampleApplication).pushes.single()
        assertEquals(id, pushed.requestToken.asString())
        assertEquals(asset.asset, pushed.asset)
    }
}
