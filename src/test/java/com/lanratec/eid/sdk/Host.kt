/*
 * Gives tests one shared helper for the host app's side: installing the key store provider,
 * starting the server once, and initializing the SDK with the server's config. SDK calls answer
 * through callbacks, so each helper stores the callback result in a local. It then spins the main
 * looper through await until that result arrives, and returns either the result or the error as
 * Any for the test to check by type.
 */
package com.lanratec.eid.sdk

import android.app.Application
import android.os.Looper
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.SubscribeFinishInterface
import com.lanratec.eid.sdk.interfaces.TransactionFinishInterface
import com.lanratec.eid.sdk.interfaces.TransactionRejectInterface
import com.lanratec.eid.sdk.requests.UbqTransaction
import com.lanratec.eid.stubs.AndroidKeyStoreProvider
import com.lanratec.eid.stubs.IdentityServer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.ByteArrayInputStream
import java.util.UUID

/** What the tests' host app does: the device's key store, the server stand-in, the SDK set up. */
object Host {
    /**
     * Started on first use and shared by every test in the process. Port 0 picks a free port.
     */
    val server: IdentityServer by lazy { IdentityServer.start(0) }

    /**
     * Can be called again: UbqSdkTest depends on a second call rechecking the identities already
     * stored.
     */
    fun initialize(): Application {
        AndroidKeyStoreProvider.install()
        val application = RuntimeEnvironment.getApplication()
        UbqSdk.initialize(application, ByteArrayInputStream(server.configJson().toByteArray()))
        return application
    }

    /** Runs the main looper until the condition holds. */
    fun await(what: String, done: () -> Boolean) {
        // The deadline is 20 seconds of wall time. The condition is checked before each pass, so a
        // condition that already holds returns at once without running the looper.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Idling runs the tasks posted to the main looper so callbacks posted there can fire.
            // The sleep yields to work on other threads between passes.
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    /** Waits for the device's biometric prompt to be shown. */
    fun awaitPrompt() = await("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }

    /** A registration code and PUK the server issued. */
    fun identity(): kotlin.Pair<String, String> =
        JSONObject(server.issueIdentity()).let { it.getString("code") to it.getString("puk") }

    /** Starts a transaction; the started flow, or the start's failure. */
    fun startTransaction(asset: UbqAsset, id: UUID?): Any {
        var outcome: Any? = null
        // Both callbacks fill the same variable, so the result is the UbqTransaction or the
        // failure, and callers tell them apart by type.
        asset.transaction(id, onStarted = { outcome = it }, onStartFailure = { outcome = it })
        await("the transaction to start") { outcome != null }
        return outcome!!
    }

    /** Approves a request with the PIN: "completed", the attempts left, or the failure. */
    fun approve(asset: UbqAsset, id: UUID?, pin: String): Any {
        val started = startTransaction(asset, id)
        // A start failure is returned as is, without trying the PIN.
        val flow = started as? UbqTransaction ?: return started
        var outcome: Any? = null
        // The PIN is fed as the pad would feed it, before the finish step is called.
        flow.onPinInputFinish(pin)
        // Each outcome has its own type: the string completed, an Int of PIN attempts left, or the
        // exception.
        flow.finishTransaction(object : TransactionFinishInterface {
            override fun onTransactionCompleted(result: String?) { outcome = "completed" }
            override fun onTransactionFinishFailure(error: UbqSdkException) { outcome = error }
            override fun onTransactionIncorrectPinEntered(pinAttemptsLeft: Int) { outcome = pinAttemptsLeft }
        })
        await("the transaction to finish") { outcome != null }
        return outcome!!
    }

    /** Rejects the started transaction and waits until the server recorded it. */
    fun reject(flow: UbqTransaction) {
        var rejected = false
        flow.rejectTransaction(object : TransactionRejectInterface {
            override fun onTransactionRejected() { rejected = true }
            // A failed rejection leaves the flag unset, so the wait below ends in its timeout
            // failure.
            override fun onTransactionRejectFailure(error: UbqSdkException) {}
        })
        await("the rejection") { rejected }
    }

    /** Subscribes with the code and PUK, choosing the PIN; the result is the finish callback's. */
    fun subscribe(code: String, puk: String, pin: String = "13579"): Any {
        var started: UbqSubscribe? = null
        var failure: UbqSdkException? = null
        // No UI interface is passed. The PINs are fed straight to the flow below.
        UbqSdk.subscribe(code, puk, onStarted = { started = it }, onStartFailure = { failure = it })
        await("the subscription to start") { started != null || failure != null }
        // A start failure is returned at once.
        failure?.let { return it }
        var outcome: Any? = null
        // The chosen PIN twice, as entry and confirmation, before finishing.
        started!!.onPinInputFinish(pin)
        started!!.onPinInputFinish(pin)
        started!!.finishSubscribe(object : SubscribeFinishInterface {
            override fun onSubscribeCompleted(ubqAsset: UbqAsset) { outcome = ubqAsset }
            override fun onSubscribeFinishFailure(error: UbqSdkException) { outcome = error }
            // A wrong PUK yields this string rather than the asset.
            override fun onSubscribeIncorrectPukEntered(ubqAsset: UbqAsset) { outcome = "wrong PUK" }
        })
        await("the subscription to finish") { outcome != null }
        return outcome!!
    }
}

private typealias UbqSubscribe = com.lanratec.eid.sdk.requests.UbqSubscribe
