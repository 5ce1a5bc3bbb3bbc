/*
 * Runs the SDK's PIN change and PUK reset flows under Robolectric, then checks which PIN approves
 * a request. setUp initializes the host and subscribes an asset with PIN 13579 for a new code and
 * PUK. change and reset start a flow, wait for onStarted, feed the PIN entries in order, finish
 * the flow with a listener and wait until one callback fills outcome. queue files an AUTHENTICATE
 * request for the code, which Host.approve then answers with a PIN.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.Host
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.ChangePinFinishInterface
import com.lanratec.eid.sdk.interfaces.ResetPinFinishInterface
import com.lanratec.eid.sdk.utils.StringUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinChangeAndResetTest {
    private lateinit var code: String
    private lateinit var puk: String
    private lateinit var asset: UbqAsset

    @Before
    fun setUp() {
        Host.initialize()
        val (newCode, newPuk) = Host.identity()
        code = newCode
        puk = newPuk
        // The cast fails at once if the subscription gave a message or an exception instead of an
        // asset.
        asset = Host.subscribe(code, puk, "13579") as UbqAsset
    }

    private fun queue() = StringUtil.toUuid(Host.server.queueRequest(code, "AUTHENTICATE"))

    /** "completed", the attempts left, or the failure. */
    private fun change(old: String, new: String): Any {
        var started: UbqChangePin? = null
        asset.changePin(onStarted = { started = it }, onStartFailure = { throw it })
        Host.await("the change to start") { started != null }
        var outcome: Any? = null
        // The old PIN comes first, then the new PIN and its confirmation; the flow must have
        // started before these inputs.
        listOf(old, new, new).forEach { started!!.onPinInputFinish(it) }
        started!!.finishChangePin(object : ChangePinFinishInterface {
            override fun onChangePinCompleted() { outcome = "completed" }
            override fun onChangePinFinishFailure(error: UbqSdkException) { outcome = error }
            override fun onChangePinIncorrectPinEntered(pinAttemptsLeft: Int) { outcome = pinAttemptsLeft }
        })
        Host.await("the change to finish") { outcome != null }
        return outcome!!
    }

    /** "completed", the PUK attempts left, or the failure. */
    private fun reset(of: UbqAsset, withPuk: String, new: String): Any {
        var started: UbqResetPin? = null
        of.resetPin(withPuk, onStarted = { started = it }, onStartFailure = { throw it })
        Host.await("the reset to start") { started != null }
        var outcome: Any? = null
        // A reset takes only the new PIN and its confirmation, because the PUK already went to
        // resetPin.
        listOf(new, new).forEach { started!!.onPinInputFinish(it) }
        started!!.finishResetPin(object : ResetPinFinishInterface {
            override fun onResetPinCompleted() { outcome = "completed" }
            override fun onResetPinFinishFailure(error: UbqSdkException) { outcome = error }
            override fun onResetPinIncorrectPukEntered(pukAttemptsLeft: Int) { outcome = pukAttemptsLeft }
        })
        Host.await("the reset to finish") { outcome != null }
        return outcome!!
    }

    @Test
    fun afterAChangeTheNewPinApprovesAndTheOldFails() {
        assertEquals("completed", change("13579", "24680"))
        assertEquals("completed", Host.approve(asset, queue(), "24680"))
        assertEquals(2, Host.approve(asset, queue(), "13579"))
    }

    @Test
    fun aWrongOldPinFailsTheChange() {
        // A wrong old PIN is counted like a wrong PIN on use, which leaves 2 of the 3 attempts.
        assertEquals(2, change("11111", "24680"))
        // The first PIN still approves, so the failed change left the PIN as it was.
        assertEquals("completed", Host.approve(asset, queue(), "13579"))
    }

    @Test
    fun aLockedAssetResetWithThePukApprovesAgainWithTheNewPin() {
        // Three wrong PINs count the attempts down from 3 to 0, and reaching 0 locks the asset.
        repeat(3) { Host.approve(asset, queue(), "11111") }
        val locked = UbqSdk.assets.single { it.uuid == asset.uuid }
        assertEquals(UbqAssetState.LOCKED, locked.state)
        // This picks any PUK other than the issued one; 22222222 is used only when the issued PUK
        // is 11111111.
        val wrongPuk = if (puk == "11111111") "22222222" else "11111111"
        // A wrong PUK is answered with the 4 PUK attempts that are left.
        assertEquals(4, reset(locked, wrongPuk, "97531"))
        // The right PUK sets 97531 as the PIN and, as the next lines check, makes the asset active
        // again.
        assertEquals("completed", reset(locked, puk, "97531"))
        val unlocked = UbqSdk.assets.single { it.uuid == asset.uuid }
        assertEquals(UbqAssetState.ACTIVE, unlocked.state)
        assertEquals("completed", Host.approve(unlocked, queue(), "97531"))
    }
}
