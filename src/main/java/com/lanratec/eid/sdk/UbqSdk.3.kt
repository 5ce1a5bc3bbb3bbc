package com.lanratec.eid.sdk

import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.ChangePinUiInterface
import com.lanratec.eid.sdk.interfaces.ResetPinUiInterface
import com.lanratec.eid.sdk.requests.UbqChangePin
import com.lanratec.eid.sdk.requests.UbqResetPin
import java.util.UUID

/**
 * The private constructor stops code outside this class from creating instances.
 */
class UbqSdk private constructor() {

    internal fun changePin(
        asset: UbqAsset,
        cpui: ChangePinUiInterface? = null,
        onStarted: (UbqChangePin) -> Unit,
        onFailure: (UbqSdkException) -> Unit,
    ) {
        startChangePin(asset, cpui, onStarted, onFailure)
    }

    /**
     * The array holds the receiver first, then the parameters in declaration order; reordering
     * either changes what the dispatcher finds in each slot.
     */
    private fun startChangePin(
        asset: UbqAsset,
        cpui: ChangePinUiInterface?,
        onStarted: (UbqChangePin) -> Unit,
        onFailure: (UbqSdkException) -> Unit,
    ) {
        // Hands the arguments to the SDK's operation dispatcher, keyed by the two operation codes.
        dispatch(
            arrayOf(this, asset, cpui, onStarted, onFailure),
            1682652035 * 293334101,
            -1682652035 * -386613720,
            System.identityHashCode(this)
        )
    }

    /**
     * Only the asset, the PUK and the callbacks are required; transactionId and the UI interface
     * default to null.
     */
    internal fun resetPin(
        ubqAsset: UbqAsset,
        puk: String,
        transactionId: UUID? = null,
        resetPinUiInterface: ResetPinUiInterface? = null,
        onStarted: (UbqResetPin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit,
    ) {
        startResetPin(ubqAsset, puk, transactionId, resetPinUiInterface, onStarted, onStartFailure)
    }

    /**
     * Uses the same layout as the change-PIN call, so an omitted transactionId or UI interface
     * still takes its slot as null.
     */
    private fun startResetPin(
        asset: UbqAsset,
        puk: String,
        transactionId: UUID?,
        resetPinUiInterface: ResetPinUiInterface?,
        onStarted: (UbqResetPin) -> Unit,
        onStartFailure: (UbqSdkException) -> Unit,
    ) {
        // Hands the arguments to the SDK's operation dispatcher, keyed by the two operation codes.
        dispatch(
            arrayOf(this, asset, puk, transactionId, resetPinUiInterface, onStarted, onStartFailure),
            -1467861117 * 1772802581,
            1467861117 * -1477806317,
            System.identityHashCode(this)
        )
    }

}
