/*
 * Tests subscribing an asset with an issued code and PUK, and the PIN entry steps of a
 * subscription. Host.subscribe gives the asset on success, the text "wrong PUK", or the exception
 * that stopped the start, so each test either compares its result or checks its type. The last
 * test drives UbqSubscribe directly and records its UI callbacks in order.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.Host
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.InvalidPukException
import com.lanratec.eid.sdk.exceptions.NonceNotFoundException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.SubscribeUiInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UbqSubscribeTest {

    @Before
    fun setUp() {
        Host.initialize()
    }

    @Test
    fun aSubscriptionWithAnIssuedCodeAndPukStoresTheAsset() {
        val (code, puk) = Host.identity()
        val asset = Host.subscribe(code, puk) as UbqAsset
        // single also fails the test when the asset is stored twice or not at all.
        assertEquals(asset.uuid, UbqSdk.assets.single { it.uuid == asset.uuid }.uuid)
    }

    @Test
    fun aWrongPukIsReportedAsSuch() {
        val (code, puk) = Host.identity()
        val wrong = if (puk == "11111111") "22222222" else "11111111"
        assertEquals("wrong PUK", Host.subscribe(code, wrong))
    }

    @Test
    fun aMalformedOrUnknownCodeOrPukFailsToStart() {
        val (code, _) = Host.identity()
        // A malformed code, a malformed PUK and a well-formed code that no identity was issued
        // each fail with an exception of their own.
        assertTrue(Host.subscribe("12345", "12345678") is InvalidArgumentException)
        assertTrue(Host.subscribe(code, "1234") is InvalidPukException)
        assertTrue(Host.subscribe("9999999999999", "12345678") is NonceNotFoundException)
    }

    @Test
    fun theFirstPinMustPassThePolicyAndTheSecondMustRepeatIt() {
        UbqSdk.settings.pinPolicy = listOf("12345")
        val events = mutableListOf<String>()
        val flow = UbqSubscribe()
        flow.setUiInterface(object : SubscribeUiInterface {
            override fun onSubscribeFirstPinEntered() { events += "first" }
            override fun onSubscribeUnallowedPinEntered() { events += "unallowed" }
            override fun onSubscribePinNotConfirmed() { events += "not confirmed" }
            override fun onSubscribePinConfirmed() { events += "confirmed" }
            override fun onSubscribeUiError(error: UbqSdkException) {}
        })
        // 12345 is refused by the policy, and 24680 is taken as the first PIN; 13579 does not
        // repeat it, so the next 24680 counts as a first PIN again and the last one confirms it.
        listOf("12345", "24680", "13579", "24680", "24680").forEach { flow.onPinInputFinish(it) }
        assertEquals(listOf("unallowed", "first", "not confirmed", "first", "confirmed"), events)
        assertEquals("24680", flow.pin)
    }
}
