/*
 * Tests approving, rejecting and starting transactions for an asset that setUp subscribes with PIN
 * 13579. queue files an AUTHENTICATE request for the identity and gives its id as a UUID. approve
 * answers a request through the host with a PIN and gives "completed" or the attempts left. start
 * opens a transaction and gives the flow or the exception. Checks read the server's records for
 * the identity, whose last entry ends with the verdict.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.Host
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.AssetLockedException
import com.lanratec.eid.sdk.exceptions.NoTransactionAvailableException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.utils.StringUtil
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UbqTransactionTest {
    private lateinit var code: String
    private lateinit var asset: UbqAsset

    @Before
    fun setUp() {
        Host.initialize()
        val (newCode, puk) = Host.identity()
        code = newCode
        asset = Host.subscribe(code, puk, "13579") as UbqAsset
    }

    private fun queue(): UUID = StringUtil.toUuid(Host.server.queueRequest(code, "AUTHENTICATE"))

    private fun start(asset: UbqAsset, id: UUID?) = Host.startTransaction(asset, id)

    private fun approve(id: UUID?, pin: String) = Host.approve(asset, id, pin)

    @Test
    fun aQueuedRequestIsApprovedWithThePinAndRecorded() {
        val id = queue()
        assertEquals("completed", approve(id, "13579"))
        assertTrue(Host.server.records(code).last().endsWith(" OK"))
        // Without an id, the request the server pushed last
        queue()
        assertEquals("completed", approve(null, "13579"))
    }

    @Test
    fun theImageOfARequestIsShown() {
        // This encodes a 3 by 2 PNG in memory; the quality value 100 makes no difference for the
        // lossless PNG format.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val id = StringUtil.toUuid(Host.server.queueRequest(code, "SIGN", png))
        val flow = start(asset, id) as UbqTransaction
        Host.await("the image") { flow.image.value != null }
        // A width of 3 shows that the flow's image is the bitmap that was queued.
        assertEquals(3, flow.image.value!!.width)
        Host.reject(flow)
    }

    @Test
    fun wrongPinsCountDownAndTheLastLocksTheAsset() {
        // Each wrong PIN is answered with the attempts left, from 3 down to 0, and the last one
        // locks the asset.
        assertEquals(2, approve(queue(), "11111"))
        assertEquals(1, approve(queue(), "11111"))
        assertEquals(0, approve(queue(), "11111"))
        val locked = UbqSdk.assets.single { it.uuid == asset.uuid }
        // On a locked asset, start gives AssetLockedException instead of a flow.
        assertTrue(start(locked, queue()) is AssetLockedException)
    }

    @Test
    fun aRejectedRequestIsRecordedAsRejected() {
        val flow = start(asset, queue()) as UbqTransaction
        Host.reject(flow)
        assertTrue(Host.server.records(code).last().endsWith(" REJECTED"))
    }

    @Test
    fun aRequestWaitingForTheUserHoldsUpNoOther() {
        // This flow stays open while another request is approved, and is rejected afterwards so it
        // does not stay open.
        val waiting = start(asset, queue()) as UbqTransaction
        assertEquals("completed", approve(queue(), "13579"))
        Host.reject(waiting)
    }

    @Test
    fun anUnknownRequestFailsToStart() {
        // A random id that no queued request has.
        assertTrue(start(asset, UUID.randomUUID()) is NoTransactionAvailableException)
    }
}
