/*
 * Runs the PUK-based PIN reset as a chain of tasks whose results return through onComplete, read
 * by stateInternal. execute picks the start: a given transaction is downloaded directly, a locked
 * asset goes through StartUnlockResetPinTask, and any other through FinishResetPinTask, which on
 * success syncs for the request token. The downloaded UNLOCK or RESET_PIN request goes to the
 * matching processor, whose input source stores the waiting request and triggers onStarted. The
 * app then enters the new PIN twice and calls finishResetPin, and done turns the verdict into
 * state, the saved asset and calls on finishInterface.
 */
package com.lanratec.eid.sdk.requests

import android.os.Handler
import android.annotation.SuppressLint
import android.content.Context
import com.lanratec.eid.R
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.PushMessage
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.processors.BaseProcessor
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.processors.ResetPinRequestProcessor
import com.lanratec.eid.sdk.backend.processors.UnlockRequestProcessor
import com.lanratec.eid.sdk.backend.protocols.AsyncTaskResult
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ResetPINTask
import com.lanratec.eid.sdk.backend.utils.Pair
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.config.EIDAuthConfig
import com.lanratec.eid.sdk.config.SdkResources
import com.lanratec.eid.sdk.config.Settings
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.enums.EntryCodes
import com.lanratec.eid.sdk.enums.ResetPinState
import com.lanratec.eid.sdk.exceptions.AssetLockedException
import com.lanratec.eid.sdk.exceptions.CanNotFinishException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.NoTransactionAvailableException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.ResetPinFinishInterface
import com.lanratec.eid.sdk.interfaces.ResetPinUiInterface
import com.lanratec.eid.sdk.utils.BackendLogger
import java.util.UUID

/**
 * Resets the PIN of an asset with its PUK, the way to unlock a locked asset: the server is asked
 * for a request (UNLOCK for a locked asset, RESET_PIN else, or the given transaction), which waits
 * for the new PIN, entered twice (see [onPinInputFinish]), until the app ends it with
 * [finishResetPin]. The flow has started, and onStarted is told, once the request waits.
 */
class UbqResetPin : UbqRequestFlow() {

    /** Where the run stands; the next task's result is read by it. */
    enum class ResetPinStateInternal { REQUEST, INIT_RESET_PIN, DOWNLOAD, RESET, DONE }

    internal var stateInternal = ResetPinStateInternal.REQUEST
    /**
     * Public result: SUCCESS on an OK verdict, FAILURE on a wrong PUK or any error.
     */
    var state: ResetPinState? = null
        internal set
    internal var finishInterface: ResetPinFinishInterface? = null
    private var uiInterface: ResetPinUiInterface? = null
    private var onStarted: (UbqResetPin) -> Unit = StartedAction
    private var onStartFailure: (UbqSdkException) -> Unit = StartFailureAction
    /**
     * Set only after passing the format check; an UNLOCK request needs it when its processor is
     * built.
     */
    private var puk: String? = null
    /**
     * When set, execute downloads this transaction instead of asking the server for one.
     */
    private var transactionId: UUID? = null
    private var newPin: String? = null
    private var confirmedPin: String? = null
    /**
     * Null until a processor asks for input; onError uses it to route errors.
     */
    private var rejectable: Rejectable<Pair<String, String>, RejectionReason>? = null

    /** @throws UbqSdkException without an asset; with [checkState], also when it is revoked or locked */
    fun setAsset(asset: UbqAsset?, checkState: Boolean) {
        // The one flag fills both boolean arguments of the inherited setAsset; a null asset throws
        // before that call.
        setAsset(asset ?: throw InvalidArgumentException("Asset not provided"), checkState, checkState)
    }

    /** @throws UbqSdkException unless the PUK has its eight digits */
    fun setPuk(puk: String?) {
        // A null PUK throws InvalidArgumentException and a malformed one InvalidPukException;
        // either way the stored PUK is left unchanged.
        EntryCodes.hasValidPukFormat(puk ?: throw InvalidArgumentException("PUK not provided"))
        this.puk = puk
    }

    fun setTransactionId(transactionId: UUID) {
        this.transactionId = transactionId
    }

    fun setUiInterface(uiInterface: ResetPinUiInterface) {
        this.uiInterface = uiInterface
    }

    fun setOnStarted(onStarted: (UbqResetPin) -> Unit) {
        this.onStarted = onStarted
    }

    fun setOnStartFailure(onStartFailure: (UbqSdkException) -> Unit) {
        this.onStartFailure = onStartFailure
    }

    /** Hands the PUK and the confirmed new PIN to the request; [finishInterface] learns the result. */
    fun finishResetPin(finishInterface: ResetPinFinishInterface) {
        this.finishInterface = finishInterface
        val waiting = rejectable
        val pin = confirmedPin
        // Finishing before the request waits, or before the new PIN is confirmed, fails at once.
        if (waiting == null || pin == null) {
            return finishInterface.onResetPinFinishFailure(CanNotFinishException("New PIN not entered"))
        }
        // fst carries the PUK from setPuk, snd the confirmed new PIN.
        waiting.set(Pair<String, String>().apply { fst = puk; snd = pin })
    }

    /** Rejects the reset; the server records it. */
    fun rejectResetPin(reason: RejectionReason) {
        // Does nothing while no request waits.
        rejectable?.let { RejectPinAction(it).invoke(reason) }
    }

    override fun clearData() {
        stateInternal = ResetPinStateInternal.REQUEST
        state = null
        finishInterface = null
        uiInterface = null
        onStarted = ClearPinDataAction
        onStartFailure = ClearDataErrorAction
        puk = null
        transactionId = null
        clearInput()
        rejectable = null
        deleteData()
    }

    /**
     * The PUK and the transaction survive this; only the two PIN entries are dropped.
     */
    override fun clearInput() {
        newPin = null
        confirmedPin = null
    }

    override fun execute() {
        val asset = ubqAsset!!.asset
        // Unlike in reset, a missing channel throws here, before any task starts.
        val channel = Dag.channelManager.getChannel(asset.token)!!
        val id = transactionId
        // A given transaction wins over the locked check.
        when {
            id != null -> {
                stateInternal = ResetPinStateInternal.DOWNLOAD
                // The UUID's text without hyphens becomes the token:
                // 123e4567-e89b-12d3-a456-426614174000 gives 123e4567e89b12d3a456426614174000.
                startDownloadTask(PushMessage(Token(id.toString().replace("-", "")), asset))
            }
            asset.isLocked -> StartUnlockResetPinTask(channel, this, Dag.channelManager, application.applicationContext).execute()
            else -> FinishResetPinTask(channel, this, Dag.channelManager, application.applicationContext).execute()
        }
    }

    /** The new PIN (the policy applied), then the new PIN again. */
    override fun onPinInputFinish(input: String) {
        // Example: 1234, if the policy allows it, becomes newPin; 1234 again confirms it, while
        // 4321 instead clears newPin so the next entry starts over.
        when {
            // A new PIN that fails the policy is not stored, so the next entry is again a first
            // one.
            newPin == null && !Settings.verifyPinPolicy(input) -> uiInterface?.onResetPinUnallowedPinEntered()
            newPin == null -> {
                newPin = input
                uiInterface?.onResetPinNewPinEntered()
            }
            newPin != input -> {
                newPin = null
                uiInterface?.onResetPinPinNotConfirmed()
            }
            else -> {
                confirmedPin = input
                uiInterface?.onResetPinPinConfirmed()
            }
        }
    }

    override fun onNext(value: Any?) {}

    override fun onComplete(result: Any?) {
        when (stateInternal) {
            ResetPinStateInternal.INIT_RESET_PIN -> {
                stateInternal = ResetPinStateInternal.DOWNLOAD
                // The Token from the sync task names the message to download.
                startDownloadTask(PushMessage(result as Token, ubqAsset!!.asset))
            }
            ResetPinStateInternal.DOWNLOAD -> {
                // The first RESET_PIN or UNLOCK request is taken; requests with any other action
                // are skipped.
                val request = (result as DownloadAssetRequestTask.AssetRequestList).requests
                    .firstOrNull { it.action == AssetRequest.Action.RESET_PIN || it.action == AssetRequest.Action.UNLOCK }
                    ?: return onError(NoTransactionAvailableException())
                reset(request)
            }
            ResetPinStateInternal.RESET -> done(result as AssetRequest)
            else -> {}
        }
    }

    /** The request waits for the PUK and the new PIN, in the processor of its action. */
    private fun reset(request: AssetRequest) {
        val asset = ubqAsset!!.asset
        val channel = Dag.channelManager.getChannel(asset.token)
        // Shared by both processors: it stores the waiting request, then posts onStarted through
        // the Handler from Dag, off the processor's thread.
        val waiting: (Rejectable<Pair<String, String>, RejectionReason>) -> Unit = { action ->
            // Runs on the processor's thread: the request now waits for the new PIN
            rejectable = action
            Dag.get<Handler>().post { onStarted(this) }
        }
        val processor: BaseProcessor = if (request.action == AssetRequest.Action.UNLOCK) {
            // The UNLOCK processor gets the PUK as characters when built; puk!! throws if setPuk
            // was never called.
            UnlockRequestProcessor(asset.provider, EIDAuthConfig.assetSecMod, puk!!.toCharArray(), channel, asset)
                .apply { setInputSource { action, _, _ -> waiting(action) } }
        } else {
            // The RESET_PIN processor gets no PUK when built; the PUK reaches it only through the
            // pair finishResetPin passes.
            ResetPinRequestProcessor(asset.provider, EIDAuthConfig.assetSecMod, channel, asset)
                .apply { setInputSource { action, _ -> waiting(action) } }
        }
        // Set before process starts, so its result is read as the RESET step.
        stateInternal = ResetPinStateInternal.RESET
        process(ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel, processor), request)
    }

    /** The server's verdict: "OK", or "WRONG_PUK:" and the attempts left. */
    private fun done(request: AssetRequest) {
        // DONE is set first, so a late result hits the empty else branch.
        stateInternal = ResetPinStateInternal.DONE
        val verdict = request.verdict
        when {
            verdict == "OK" -> {
                val asset = ubqAsset!!.asset
                // The asset is unlocked and saved only on OK, whichever request was used.
                asset.setUnlocked()
                Dag.get<com.lanratec.eid.sdk.backend.assets.AssetManager>().apply {
                    updateAsset(asset)
                    save(application.applicationContext)
                }
                state = ResetPinState.SUCCESS
                finishInterface?.onResetPinCompleted()
            }
            verdict.startsWith("WRONG_PUK:") -> {
                state = ResetPinState.FAILURE
                // The attempts left follow the first colon: WRONG_PUK:3 gives 3.
                finishInterface?.onResetPinIncorrectPukEntered(verdict.substringAfter(':').toInt())
            }
            else -> onError(InternalException(verdict))
        }
    }

    override fun onError(error: Throwable) {
        // FAILURE is set before either callback, so listeners reading state see it.
        state = ResetPinState.FAILURE
        val exception = sdkException(error)
        // Before a request waits, errors count as start failures; afterwards they go to
        // finishInterface.
        if (rejectable == null) onStartFailure(exception) else finishInterface?.onResetPinFinishFailure(exception)
    }

    /**
     * No-op started callback; the UbqResetPin argument is neither read nor kept.
     */
    object StartedAction : Function1<UbqResetPin, Unit> {
        override fun invoke(request: UbqResetPin) {
            // nothing to do
        }
    }

    /**
     * Ignores the start failure it receives; nothing is changed or logged.
     */
    object StartFailureAction : Function1<UbqSdkException, Unit> {
        override fun invoke(error: UbqSdkException) {
            // nothing to do
        }
    }

    /**
     * Ignores the exception it receives, so errors routed here are dropped without logging.
     */
    object ClearDataErrorAction : Function1<UbqSdkException, Unit> {
        override fun invoke(error: UbqSdkException) {
            // nothing to do
        }
    }

    /**
     * Wraps a Rejectable as a function; invoking it forwards the reason to reject.
     */
    class RejectPinAction(private val pin: Rejectable<Pair<String, String>, RejectionReason>) :
             Function1<RejectionReason, Unit> {
        override fun invoke(reason: RejectionReason) {
            pin.reject(reason)
        }
    }

    /**
     * On completion the task either reports failure through the flow's finishInterface, or moves
     * the flow to INIT_RESET_PIN and starts the push sync. The annotation silences lint's warning
     * for a task class that holds a Context.
     */
    @SuppressLint("StaticFieldLeak")
    class FinishResetPinTask(
            channel: Channel,
            private val pin: UbqResetPin,
            channelManager: ChannelManager,
            context: Context
    ) : ResetPINTask(channelManager, context, channel, false) {

        override fun onPostExecute(result: AsyncTaskResult<Any>?) {
            // Logs the whole result, a null one included.
            BackendLogger.i("OnPostExecute. Result: %s", result)
            // A null result counts as failure, same as one with an error. Both branches need ubqAsset
            // set, or the !! throws.
            if (result == null || result.error != null) {
                // The message names the asset by its label, through the SDK's resources.
                val exception: UbqSdkException = InternalException(
                        SdkResources.resources.getString(
                                R.string.ubqsdk_asset_reset_puk_fail, pin.ubqAsset!!.asset.label
                        )
                )
                // FAILURE is set before the callback, so a listener reading pin.state sees the final
                // state.
                pin.state = ResetPinState.FAILURE
                // result?.error logs null when the result itself was null.
                BackendLogger.i("Error occurred while resetting pin: %s", result?.error)
                pin.finishInterface?.onResetPinFinishFailure(exception)
            } else {
                BackendLogger.i("Fetching reset pin transaction")
                // Set before the push sync task starts, so anything reading stateInternal during it
                // sees INIT_RESET_PIN.
                pin.stateInternal = UbqResetPin.ResetPinStateInternal.INIT_RESET_PIN
                // Its Token reaches onComplete under INIT_RESET_PIN, which starts the download.
                pin.startGetPushSyncTask(pin.ubqAsset!!.asset.token)
            }
        }

        /**
         * Cancellation changes no state and never calls finishInterface.
         */
        override fun onCancelled() { }
    }
}
