/*
 * Exercises the secure channel against a local identity server. It covers registration with
 * issued, unknown, reused and malformed codes, and sending on a registered channel, also after a
 * new ChannelManager reloads it. It also covers downloading pending requests, message equality and
 * filters, detecting a tampered answer, and reading older saved channel states as the newest. Each
 * test starts its own server and builds the domain list from that server's config before creating
 * managers. Tasks run through outcome, which captures either the result or the error.
 */
package com.lanratec.eid.sdk.backend.channels

import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.AssetRequestXmlReader
import com.lanratec.eid.sdk.backend.filters.NullFilter
import com.lanratec.eid.sdk.backend.filters.PayloadEmptyFilter
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProtocolException
import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream
import com.lanratec.eid.sdk.backend.security.RootStoreFactory
import com.lanratec.eid.sdk.backend.tasks.Observer
import com.lanratec.eid.sdk.backend.tasks.Task
import com.lanratec.eid.sdk.backend.utils.IndexedMap
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.stubs.AndroidKeyStoreProvider
import com.lanratec.eid.stubs.IdentityServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import javax.crypto.KeyGenerator
import javax.crypto.Mac

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: IdentityServer
    /**
     * Filled in setUp with the first domain of the server's config. Every manager and every state
     * read here looks domains up in it.
     */
    private val domains = IndexedMap<Token, Domain>()

    @Before
    fun setUp() {
        // Order: key store provider, then root store, then server, whose config gives the domain.
        AndroidKeyStoreProvider.install()
        RootStoreFactory.init(context)
        server = IdentityServer.start(0)
        domains.add(Domain.fromJson(JSONObject(server.configJson()).getJSONArray("domains").getJSONObject(0)))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A new manager on each call, so calling it again reads channels back from storage.
     */
    private fun manager() = ChannelManager(context, domains, DomainSecModFactory.create(context), RootStoreFactory.get())

    /** The task's result, or its error. */
    private fun outcome(task: Task<Any?, Any?, Any?>, argument: Any?): Any? {
        var outcome: Any? = null
        // Completion and error write the same variable, so the caller checks the type. onNext
        // values are dropped.
        task.observable.subscribe(object : Observer<Any?, Any?> {
            override fun onNext(value: Any?) {}
            override fun onComplete(result: Any?) { outcome = result }
            override fun onError(error: Throwable) { outcome = error }
        })
        // outcome is read as soon as execute returns, so a task that has not called back by then
        // yields null.
        task.execute(argument)
        return outcome
    }

    /** The registration's result, or its error. */
    private fun register(manager: ChannelManager, channel: Channel, code: String) =
        outcome(RegistrationTask(manager, context, channel), code)

    @Test
    fun aChannelRegistersWithAnIssuedCodeAndKeepsItsChainAfterARestart() {
        val manager = manager()
        val channel = manager.createChannel()
        val code = JSONObject(server.issueIdentity()).getString("code")
        // A successful registration yields the channel itself.
        assertEquals(channel, register(manager, channel, code))
        assertTrue(channel.isRegistered)
        // Sending application message 7 is answered with a SERVER_MESSAGE command.
        assertEquals(ApplicationMessage.SERVER_MESSAGE, channel.send(manager, context, ApplicationMessage(7)).command)

        val reloaded = manager().getChannel(channel.token)!!
        assertTrue(reloaded.isRegistered)
        // The reloaded channel sends with both manager and context passed as null.
        assertEquals(ApplicationMessage.SERVER_MESSAGE, reloaded.send(null, null, ApplicationMessage(7)).command)
    }

    @Test
    fun anUnknownOrUsedCodeIsRefusedWithItsStatus() {
        val manager = manager()
        val code = JSONObject(server.issueIdentity()).getString("code")
        // Thirteen digits that were never issued give SC_UNKNOWN_NONCE, the same status as a code
        // already used, while five digits give SC_INVALID_NONCE.
        val unknown = register(manager, manager.createChannel(), "1234567890123") as ProtocolException
        assertEquals(RegistrationTask.SC_UNKNOWN_NONCE, unknown.statusCode)
        // The first use of the code succeeds, so the second use finds it used.
        register(manager, manager.createChannel(), code)
        val used = register(manager, manager.createChannel(), code) as ProtocolException
        assertEquals(RegistrationTask.SC_UNKNOWN_NONCE, used.statusCode)
        val malformed = register(manager, manager.createChannel(), "12345") as ProtocolException
        assertEquals(RegistrationTask.SC_INVALID_NONCE, malformed.statusCode)
    }

    @Test
    fun requestsDownloadWithOrWithoutAFilter() {
        val manager = manager()
        val channel = manager.createChannel()
        register(manager, channel, JSONObject(server.issueIdentity()).getString("code"))
        val all = outcome(DownloadAssetRequestTask(manager, context, channel, AssetRequestXmlReader(), false), null)
        // Without a filter, the latest downloaded request is a BIND.
        assertEquals(AssetRequest.Action.BIND, (all as DownloadAssetRequestTask.AssetRequestList).latest.action)

        val message = ApplicationMessage(7, byteArrayOf(10, 11))
        // Bytes 10 and 11 equal the hex string 0a0b, so the two constructors build equal messages
        // with equal hash codes. 0a0c differs in the last byte.
        assertEquals(ApplicationMessage(7, "0a0b"), message)
        assertEquals(ApplicationMessage(7, "0a0b").hashCode(), message.hashCode())
        assertNotEquals(ApplicationMessage(7, "0a0c"), message)
        // The intersection rejects the message with a payload and accepts the one built without a
        // payload.
        val emptyOnly = PayloadEmptyFilter<ApplicationMessage>().intersect(NullFilter())
        assertFalse(emptyOnly.contains(message))
        assertTrue(emptyOnly.contains(ApplicationMessage(7)))
    }

    @Test
    fun aTamperedAnswerIsACompromise() {
        val manager = manager()
        val channel = manager.createChannel()
        register(manager, channel, JSONObject(server.issueIdentity()).getString("code"))
        // The server alters its next answer, so the send throws ChannelCompromise.
        server.tamperNextAnswer()
        assertThrows(ChannelCompromise::class.java) { channel.send(manager, context, ApplicationMessage(7)) }
    }

    @Test
    fun olderStatesUpgradeToTheNewest() {
        // Random HMAC key for the authenticated streams. Writer and reader must share it.
        val mac = Mac.getInstance("HmacSHA256").apply { init(KeyGenerator.getInstance("HmacSHA256").generateKey()) }
        val domain = domains.get(0)
        // Fixed bytes for the token and constant fills for the keys, so each field read back can
        // be matched to its source.
        val uuid = Token(ByteArray(16) { it.toByte() })
        val key = ByteArray(48) { 1 }
        val master = ByteArray(48) { 2 }
        val chain = ByteArray(32) { 3 }
        for (old in listOf(ChannelStateV1(uuid, domain, key, chain, "gcm"), ChannelStateV2(uuid, domain, key, master, chain, null))) {
            val bytes = ByteArrayOutputStream()
            // sign is called after the state is written, so the MAC covers all of its bytes.
            AuthenticatedOutputStream(bytes).apply { setMac(mac); old.write(this); sign() }
            // One byte a read, as a slow stream may give them
            val source = ByteArrayInputStream(bytes.toByteArray())
            val input = AuthenticatedInputStream(object : InputStream() {
                override fun read() = source.read()
                // Capping each read at one byte makes any reader that expects a full buffer from
                // one call fail.
                override fun read(b: ByteArray, off: Int, len: Int) = source.read(b, off, minOf(len, 1))
            }).apply { setMac(mac) }
            val read = ChannelState.read(input, domains)
            // Verification runs after the read, so it covers the bytes the state consumed.
            assertTrue(input.verify())
            assertTrue(read is ChannelStateV3)
            assertEquals(uuid, read.token)
            assertArrayEquals(key, read.wrappedChannelKey)
            // The V1 state is built with only key, which then serves as the master-wrapped key
            // too. The V2 state keeps master.
            assertArrayEquals(if (old is ChannelStateV1) key else master, read.masterWrappedChannelKey)
            assertArrayEquals(chain, read.chainHash)
            // Neither old state yields a registration id: V1's string and V2's null both read back
            // as null.
            assertNull(read.fcmRegistrationId)
        }
        // A state made fresh from the domain is not registered.
        assertFalse(Channel(ChannelStateV3.fromDomain(domain), DomainSecModFactory.create(context)).isRegistered)
    }
}
