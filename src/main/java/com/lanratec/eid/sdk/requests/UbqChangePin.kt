/*
 * Runs the PIN change as a chain of server tasks whose results all come back through onComplete,
 * where stateInternal says which task just ended. A RESET_PIN request from the download goes to a
 * processor that, once it needs input, gives back a waiting request and triggers onStarted. The
 * user's three PIN entries fill oldPin, newPin and confirmedPin in that order. finishChangePin
 * hands the old and the confirmed new PIN to the waiting request, and changed turns the server's
 * verdict into state and calls on finishInterface.
 */
package com.lanratec.eid.sdk.requests

import android.os.Handler
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.PushMessage
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.processors.ResetPinRequestProcessor
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.backend.utils.Pair
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.config.EIDAuthConfig
import com.lanratec.eid.sdk.config.Settings
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.enums.ChangePinState
import com.lanratec.eid.sdk.exceptions.CanNotFinishException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.NoTransactionAvailableException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.ChangePinFinishInterface
import com.lanratec.eid.sdk.interfaces.ChangePinUiInterface

/**
 * Changes the PIN of an asset: the server is asked for a RESET_PIN request, which waits for the
 * old PIN and the new one, entered twice (see [onPinInputFinish]), until the app ends it with
 * [finishChangePin]. The flow has started, and onStarted is told, once the request waits.
 */
class UbqChangePin : UbqRequestFlow() {

    /** Where the run stands; the next task's result is read by it. */
    enum class ChangePinStateInternal { REQUEST, INIT_CHANGE_PIN, DOWNLOAD, CHANGE, DONE }

    /**
     * Starts at REQUEST, which onComplete ignores, so something must set INIT_CHANGE_PIN before
     * the first Token result arrives.
     */
    internal var stateInternal = ChangePinStateInternal.REQUEST
    /**
     * Public result: SUCCESS on an OK verdict, FAILURE on a wrong PIN or any error.
     */
    var state: ChangePinState? = null
        internal set
    internal var finishInterface: ChangePinFinishInterface? = null
    private var uiInterface: ChangePinUiInterface? = null
    private var onStarted: (UbqChangePin) -> Unit = StartedAction
    private var onStartFailure: (UbqSdkException) -> Unit = StartFailureAction
    private var oldPin: String? = null
    private var newPin: String? = null
    private var confirmedPin: String? = null
    /**
     * Null until the processor asks for input; onError uses it to route errors.
     */
    private var rejectable: Rejectable<Pair<String?, String?>, RejectionReason?>? = null

    fun setUiInterface(uiInterface: ChangePinUiInterface) {
        this.uiInterface = uiInterface
    }

    fun setOnStarted(onStarted: (UbqChangePin) -> Unit) {
        this.onStarted = onStarted
    }

    fun setOnStartFailure(onStartFailure: (UbqSdkException) -> Unit) {
        this.onStartFailure = onStartFailure
    }

    /** Hands the old and the confirmed new PIN to the request; [finishInterface] learns the result. */
    fun finishChangePin(finishInterface: ChangePinFinishInterface) {
        this.finishInterface = finishInterface
        val waiting = rejectable
        val pin = confirmedPin
        // confirmedPin is set only after oldPin, so a non-null one means oldPin is set too.
        if (waiting == null || pin == null) {
            return finishInterface.onChangePinFinishFailure(CanNotFinishException("PINs not entered"))
        }
        // fst carries the old PIN, snd the confirmed new one.
        waiting.set(Pair<String?, String?>().apply { fst = oldPin; snd = pin })
    }

    /** Rejects the change; the server records it. */
    fun rejectChangePin(reason: RejectionReason) {
        // Does nothing while no request waits.
        rejectable?.let { RejectPinAction(it).invoke(reason) }
    }

    override fun clearData() {
        stateInternal = ChangePinStateInternal.REQUEST
        state = null
        finishInterface = null
        uiInterface = null
        onStarted = ClearDataPinAction
        onStartFailure = ClearDataErrorAction
        clearInput()
        rejectable = null
        deleteData()
    }

    override fun clearInput() {
        oldPin = null
        newPin = null
        confirmedPin = null
    }

    override fun execute() {
        val channel = Dag.channelManager.getChannel(ubqAsset!!.asset.token)
        FinishResetPinTask(channel, this, Dag.channelManager, application.applicationContext).execute()
    }

    /** The old PIN, then the new PIN (the policy applied), then the new PIN again. */
    override fun onPinInputFinish(input: String) {
        // Example: entries 1111, 2222 and 3333 store old 1111 and new 2222, then the mismatch
        // clears newPin; entering 2222 twice more confirms it. Only the new PIN faces the policy
        // check; the old one is stored as typed.
        when {
            oldPin == null -> {
                oldPin = input
                uiInterface?.onChangePinPinEntered()
            }
            // A new PIN that fails the policy leaves newPin null, so the next entry is again a new
            // PIN.
            newPin == null && !Settings.verifyPinPolicy(input) -> uiInterface?.onChangePinUnallowedPinEntered()
            newPin == null -> {
                newPin = input
                uiInterface?.onChangePinNewPinEntered()
            }
            // A mismatch starts the new PIN over but keeps the old one.
            newPin != input -> {
                newPin = null
                uiInterface?.onChangePinPinNotConfirmed()
            }
            else -> {
                confirmedPin = input
                uiInterface?.onChangePinPinConfirmed()
            }
        }
    }

    override fun onNext(value: Any?) {}

    override fun onComplete(result: Any?) {
        when (stateInternal) {
            ChangePinStateInternal.INIT_CHANGE_PIN -> {
                stateInternal = ChangePinStateInternal.DOWNLOAD
                // The Token result names the message to download.
                startDownloadTask(PushMessage(result as Token, ubqAsset!!.asset))
            }
            ChangePinStateInternal.DOWNLOAD -> {
                // Only a RESET_PIN request is taken; without one the flow fails with
                // NoTransactionAvailableException.
                val request = (result as DownloadAssetRequestTask.AssetRequestList).requests
                    .firstOrNull { it.action == AssetRequest.Action.RESET_PIN }
                    ?: return onError(NoTransactionAvailableException())
                val asset = ubqAsset!!.asset
                val channel = Dag.channelManager.getChannel(asset.token)
                val processor = ResetPinRequestProcessor(asset.provider, EIDAuthConfig.assetSecMod, channel, asset)
                processor.setInputSource { action, _ ->
                    // Runs on the processor's thread: the request now waits for the PINs
                    @Suppress("UNCHECKED_CAST")
                    rejectable = action as Rejectable<Pair<String?, String?>, RejectionReason?>
                    // onStarted is posted through the Handler from Dag, leaving the processor's
                    // thread.
                    Dag.get<Handler>().post { onStarted(this) }
                }
                // Set before process starts, so its result is read as the CHANGE step.
                stateInternal = ChangePinStateInternal.CHANGE
                process(ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel, processor), request)
            }
            ChangePinStateInternal.CHANGE -> changed(result as AssetRequest)
            else -> {}
        }
    }

    /** The server's verdict: "OK", or "WRONG_PIN:" and the attempts left. */
    private fun changed(request: AssetRequest) {
        // DONE is set first, so any later result hits the empty else branch.
        stateInternal = ChangePinStateInternal.DONE
        val verdict = request.verdict
        when {
            verdict == "OK" -> {
                state = ChangePinState.SUCCESS
                finishInterface?.onChangePinCompleted()
            }
            verdict.startsWith("WRONG_PIN:") -> {
                state = ChangePinState.FAILURE
                // The attempts left follow the first colon: WRONG_PIN:2 gives 2.
                finishInterface?.onChangePinIncorrectPinEntered(verdict.substringAfter(':').toInt())
            }
            else -> onError(InternalException(verdict))
        }
    }

    override fun onError(error: Throwable) {
        // FAILURE is set before either callback runs, so a listener reading state sees it.
        state = ChangePinState.FAILURE
        val exception = sdkException(error)
        // Before a request waits, errors count as start failures; afterwards they go to
        // finishInterface.
        if (rejectable == null) onStartFailure(exception) else finishInterface?.onChangePinFinishFailure(exception)
    }

    /**
     * No-op action run with the error when clearing the data fails.
     */
    internal object ClearDataErrorAction: (UbqSdkException) -> Unit {
        /**
         * Ignores the error, so invoking this has no effect.
         */
        override fun invoke(error: UbqSdkException) { }
    }
}
