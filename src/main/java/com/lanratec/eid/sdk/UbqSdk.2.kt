package com.lanratec.eid.sdk

import android.app.Application
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.ChangePinUiInterface
import com.lanratec.eid.sdk.interfaces.SubscribeUiInterface
import com.lanratec.eid.sdk.interfaces.TransactionUiInterface
import com.lanratec.eid.sdk.requests.UbqChangePin
import com.lanratec.eid.sdk.requests.UbqSubscribe
import com.lanratec.eid.sdk.requests.UbqTransaction
import java.util.UUID

/**
 * Each entry point packs this, then its parameters in declaration order, into an Any? array.
 * Dispatch gets them by position, so any reordered, added or removed parameter must be matched in
 * the array.
 */
class UbqSdk {
    companion object {
        /**
         * Companion fields are shared by every UbqSdk instance in the process.
         */
        private var application: Application? = null

        private var mapperBound: Boolean = false
    }

    /**
     * The two key arguments are Int products, so they wrap on 32-bit overflow. Changing either
     * factor changes the key passed to dispatch.
     */
    internal fun identify(
        asset: UbqAsset,
        nonce: String,
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                asset,
                nonce,
                onSuccess,
                onFailure
            ),
            -1960793605 * -1823726845,
            1960793605 * -1896599395,
            System.identityHashCode(this)
        )
    }

    private fun identifyInternal(
        asset: UbqAsset,
        nonce: String,
        onSuccess: () -> Unit,
        onFailure: (UbqSdkException) -> Unit
    ) {
        // Passes dispatch the same array layout and the same two keys as identify.
        dispatch(
            arrayOf<Any?>(
                this,
                asset,
                nonce,
                onSuccess,
                onFailure
            ),
            -1960793605 * -1823726845,
            1960793605 * -1896599395,
            System.identityHashCode(this)
        )
    }

    /**
     * Defaulted nulls and false still take their slots, so the array always has seven elements,
     * whichever arguments the caller supplies.
     */
    fun subscribe(
        nonce: String,
        puk: String? = null,
        subscribeUiInterface: SubscribeUiInterface? = null,
        stopBeforeUnlock: Boolean = false,
        onStarted: (UbqSubscribe) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                nonce,
                puk,
                subscribeUiInterface,
                stopBeforeUnlock,
                onStarted,
                onStartFailure
            ),
            146216467 * 597190332,
            -146216467 * -1988251083,
            System.identityHashCode(this)
        )
    }

    private fun subscribeInternal(
        nonce: String,
        puk: String?,
        subscribeUiInterface: SubscribeUiInterface?,
        stopBeforeUnlock: Boolean,
        onStarted: (UbqSubscribe) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        dispatch(
            arrayOf<Any?>(
                this,
                nonce,
                puk,
                subscribeUiInterface,
                stopBeforeUnlock,
                onStarted,
                onStartFailure
            ),
            146216467 * 597190332,
            -146216467 * -1988251083,
            System.identityHashCode(this)
        )
    }

    /**
     * transactionId and otp stay in slots 2 and 3 even when null, because the Any? array keeps
     * null entries in place.
     */
    internal fun transaction(
        ubqAsset: UbqAsset,
        transactionId: UUID? = null,
        otp: String? = null,
        transactionUiInterface: TransactionUiInterface? = null,
        onStarted: (UbqTransaction) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                ubqAsset,
                transactionId,
                otp,
                transactionUiInterface,
                onStarted,
                onStartFailure
            ),
            -437047075 * -492047760,
            437047075 * -1666266373,
            System.identityHashCode(this)
        )
    }

    private fun transactionInternal(
        ubqAsset: UbqAsset,
        transactionId: UUID?,
        otp: String?,
        transactionUiInterface: TransactionUiInterface?,
        onStarted: (UbqTransaction) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // System.identityHashCode ignores any overridden hashCode, and two distinct instances can
        // share the same value.
        dispatch(
            arrayOf<Any?>(
                this,
                ubqAsset,
                transactionId,
                otp,
                transactionUiInterface,
                onStarted,
                onStartFailure
            ),
            -437047075 * -492047760,
            437047075 * -1666266373,
            System.identityHashCode(this)
        )
    }

    internal fun changePin(
        ubqAsset: UbqAsset,
        changePinUiInterface: ChangePinUiInterface?,
        onStarted: (UbqChangePin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        // Forwards the call and its arguments to the shared dispatcher.
        dispatch(
            arrayOf<Any?>(
                this,
                ubqAsset,
                changePinUiInterface,
                onStarted,
                onStartFailure
            ),
            1682652035 * 293334101,
            -1682652035 * -386613720,
            System.identityHashCode(this)
        )
    }
}
