/*
 * Runs one approval of a server request, with onComplete reading stateInternal to interpret each
 * result: in SYNC it is the token of the request to activate, in PREPROCESS_USE the downloaded
 * list, and in USE the processed request. The UseRequestProcessor asks for the PIN through its pin
 * source, which stores the challenge, the pending rejectable and a reject action, then posts
 * onStarted. From then on the app enters a PIN or a biometric signature and calls
 * finishTransaction, or calls rejectTransaction. Whether rejectable is set marks the line onError
 * draws between start and finish failures.
 */
package com.lanratec.eid.sdk.requests

import android.os.Handler
import android.graphics.Bitmap
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.UbqDerivedAsset
import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.processors.PinWithBiometrics
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.processors.UseRequestProcessor
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.config.EIDAuthConfig
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.BiometricsNotEnabledException
import com.lanratec.eid.sdk.exceptions.CanNotFinishException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.NoTransactionAvailableException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.TransactionFinishInterface
import com.lanratec.eid.sdk.interfaces.TransactionRejectInterface
import com.lanratec.eid.sdk.interfaces.TransactionUiInterface
import com.lanratec.eid.sdk.managers.CryptoManager
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Approves or rejects a request of the server for the asset: the request (the given one, or the
 * one the server last pushed) is activated and downloaded, its image fetched when it has one, and
 * once the user entered the PIN (see [onPinInputFinish]) the app ends it with [finishTransaction],
 * or rejects it with [rejectTransaction]. The flow has started, and onStarted is told, once the
 * request waits for the PIN.
 */
class UbqTransaction : UbqRequestFlow() {

    /** Where the run stands; the next task's result is read by it. */
    enum class UseStateInternal { SYNC, PREPROCESS_USE, USE, DONE }

    /**
     * Starts at SYNC, and clearData resets it; onComplete reads it to interpret each result.
     */
    internal var stateInternal = UseStateInternal.SYNC
    /**
     * When set, execute activates this request directly. Null means the request the server last
     * pushed is found first.
     */
    var transactionId: UUID? = null
    var preKnownOtp: String? = null
    /**
     * The settable side of image, internal so code of the module can post the fetched bitmap.
     */
    internal val _image = MutableLiveData<Bitmap>()

    /** The request's image, when it has one. */
    val image: LiveData<Bitmap> = _image
    /**
     * When set, an "OK" verdict is finished by NotifyTransactionCompleted on an IO coroutine
     * instead of onTransactionCompleted.
     */
    var derivedAsset: UbqDerivedAsset? = null
    internal var finishInterface: TransactionFinishInterface? = null
    private var rejectInterface: TransactionRejectInterface? = null
    private var uiInterface: TransactionUiInterface? = null
    /**
     * Posted to the Handler once the processor asks for the PIN; when null, nobody is told.
     */
    private var onStarted: ((Any?) -> Unit)? = OnStartedCallback() as (Any?) -> Unit
    private var onStartFailure: (UbqSdkException) -> Unit = OnStartFailureCallback()
    /**
     * The SHA-256 of the biometrics public key's encoding, set by authenticateWithBiometrics.
     */
    internal var keyIdentifier: ByteArray? = null
    /**
     * Set by onBiometricsAuthenticated; finishTransaction accepts it in place of a PIN.
     */
    internal var signature: ByteArray? = null
    internal var pin: String? = null
    /**
     * Set together with rejectable when the processor asks for the PIN; null means there is
     * nothing to reject yet.
     */
    internal var handleRejectionReason: ((RejectionReason) -> Unit)? = null
    /**
     * The processor's pending PIN request. Non-null means the flow has started, which
     * finishTransaction and onError both check.
     */
    private var rejectable: Rejectable<PinWithBiometrics, RejectionReason>? = null
    private var channel: Channel? = null

    /** The request's challenge, which biometrics sign. */
    private var challenge: ByteArray? = null

    fun setUiInterface(uiInterface: TransactionUiInterface) {
        this.uiInterface = uiInterface
    }

    fun setOnStarted(onStarted: ((Any?) -> Unit)?) {
        this.onStarted = onStarted
    }

    fun setOnStartFailure(onStartFailure: (UbqSdkException) -> Unit) {
        this.onStartFailure = onStartFailure
    }

    /** Approves the request with the PIN the user entered; [finishInterface] learns the result. */
    fun finishTransaction(finishInterface: TransactionFinishInterface) {
        // Stored before the check, so both this failure and the results in used reach this
        // interface.
        this.finishInterface = finishInterface
        val waiting = rejectable
        // Both a waiting request and either a PIN or a biometric signature are needed.
        if (waiting == null || (pin == null && signature == null)) {
            return finishInterface.onTransactionFinishFailure(CanNotFinishException("No PIN entered"))
        }
        SetPinAction(this, waiting).invoke()
    }

    /**
     * With biometrics enabled on the asset: the app's prompt unlocks the asset's biometrics key to
     * sign the request's challenge; the prompt's success is handed to [onBiometricsAuthenticated].
     */
    fun authenticateWithBiometrics(biometricPrompt: BiometricPrompt, promptInfo: BiometricPrompt.PromptInfo) {
        // ubqAsset!! requires the asset to be set before this call; failures here throw to the
        // caller instead of going to an interface.
        val asset = ubqAsset!!
        if (!asset.biometricsEnabled) throw BiometricsNotEnabledException()
        // The challenge exists only after the processor asked for the PIN, so calling this earlier
        // throws.
        val waiting = challenge ?: throw CanNotFinishException("No request waits")
        // Computed before the prompt, so the identifier is ready by the time finishTransaction
        // runs.
        keyIdentifier = MessageDigest.getInstance("SHA-256")
            .digest(CryptoManager.getEcPublicKey(asset.asset.biometricsKeyAlias)!!.encoded)
        CryptoManager.encryptEcKey(waiting, asset.asset.biometricsKeyAlias, biometricPrompt, promptInfo)
    }

    /** The prompt's CryptoObject signs the challenge; the app then ends with [finishTransaction]. */
    fun onBiometricsAuthenticated(cryptoObject: BiometricPrompt.CryptoObject?) {
        // challenge!! throws if clearInput ran between the prompt and its result.
        signature = CryptoManager.processData(cryptoObject, challenge!!)
        uiInterface?.onTransactionBiometricsEntered()
    }

    /** Rejects the request; [rejectInterface] learns when the server recorded it. */
    fun rejectTransaction(rejectInterface: TransactionRejectInterface) {
        this.rejectInterface = rejectInterface
        // handleRejectionReason is set only once the request waits for the PIN; before that the
        // call fails through the given interface.
        val reject = handleRejectionReason
            ?: return rejectInterface.onTransactionRejectFailure(CanNotFinishException("No request to reject"))
        // The interface stored above is told in used, when the processed request comes back with
        // status RJ.
        reject(RejectionReason.USER_REJECTED)
    }

    /**
     * Resets every field so the object can run again, swaps in the clear-data callbacks, then
     * deletes the stored data.
     */
    override fun clearData() {
        stateInternal = UseStateInternal.SYNC
        transactionId = null
        preKnownOtp = null
        derivedAsset = null
        finishInterface = null
        rejectInterface = null
        uiInterface = null
        onStarted = ClearDataOnTransaction() as (Any?) -> Unit
        onStartFailure = ClearDataOnError()
        clearInput()
        rejectable = null
        handleRejectionReason = null
        channel = null
        deleteData()
    }

    /**
     * Clearing the challenge too means the biometrics calls throw until the pin source sets it
     * again.
     */
    override fun clearInput() {
        challenge = null
        pin = null
        keyIdentifier = null
        signature = null
    }

    override fun execute() {
        val asset = ubqAsset!!.asset
        // The channel is looked up by the asset's token and kept for activation, download and
        // processing.
        channel = Dag.channelManager.getChannel(asset.token)
        val id = transactionId
        if (id == null) {
            // The request the server last pushed for this asset
            startGetPushSyncTask(asset.token)
        } else {
            // Example: the UUID 123e4567-e89b-12d3-a456-426614174000 becomes the token
            // 123e4567e89b12d3a456426614174000.
            activate(Token(id.toString().replace("-", "")))
        }
    }

    /** Activates the request, then downloads it (OnCompleteAction) and fetches its image. */
    private fun activate(token: Token) {
        // channel!! requires execute to have looked it up. Inside the callback, OnCompleteAction
        // runs first and the image task second.
        val activated = channel!!
        ActivateTransactionTask(token, {
            OnCompleteAction(token, this).invoke()
            GetImageTransactionTask(activated, this, Dag.channelManager, application.applicationContext).execute()
        }, this, Dag.channelManager, application.applicationContext, activated).execute()
    }

    override fun onPinInputFinish(input: String) {
        // Only stores the PIN; nothing is sent until finishTransaction.
        pin = input
        uiInterface?.onTransactionPinEntered()
    }

    override fun onNext(value: Any?) {}

    override fun onComplete(result: Any?) {
        when (stateInternal) {
            // In SYNC the result is the token of the pushed request.
            UseStateInternal.SYNC -> activate(result as Token)
            UseStateInternal.PREPROCESS_USE -> {
                // Only the first downloaded request is used. An empty list fails, and since
                // rejectable is still null, onStartFailure gets the error.
                val request = (result as DownloadAssetRequestTask.AssetRequestList).requests.firstOrNull()
                    ?: return onError(NoTransactionAvailableException())
                val asset = ubqAsset!!.asset
                val processor = UseRequestProcessor(
                    asset.provider, EIDAuthConfig.assetSecMod, channel, asset
                )
                processor.setPinSource { action, shown, _, _, _ ->
                    // Runs on the processor's thread: the request now waits for the user
                    challenge = shown
                    rejectable = action
                    // Wraps the pending request so rejectTransaction can decline it later.
                    handleRejectionReason = RejectPinAction(action)
                    // Posting moves onStarted off the processor's thread onto the Handler's.
                    Dag.get<Handler>().post { onStarted?.invoke(this) }
                }
                // USE is set before the task starts, so its result goes to used.
                stateInternal = UseStateInternal.USE
                process(ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel, processor), request)
            }
            UseStateInternal.USE -> used(result as AssetRequest)
            UseStateInternal.DONE -> {}
        }
    }

    /** The server's verdict: "OK", "WRONG_PIN:" and the attempts left, "LOCKED", or "REJECTED". */
    private fun used(request: AssetRequest) {
        // Set first, so any further completion falls into the empty DONE branch.
        stateInternal = UseStateInternal.DONE
        val verdict = request.verdict
        val asset = ubqAsset!!.asset
        when {
            // A rejected status takes precedence over the verdict, and only the reject interface
            // is told.
            request.status == AssetRequest.Status.RJ -> rejectInterface?.onTransactionRejected()
            // With a derived identity, the result is its signature, which the server gives
            verdict == "OK" && derivedAsset != null -> CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Failures in the IO coroutine are posted back to the Handler before onError
                    // runs.
                    NotifyTransactionCompleted(this@UbqTransaction).invokeSuspend()
                } catch (e: Exception) {
                    Dag.get<Handler>().post { onError(e) }
                }
            }
            verdict == "OK" -> finishInterface?.onTransactionCompleted()
            verdict.startsWith("WRONG_PIN:") -> {
                // Example: "WRONG_PIN:2" reports 2 attempts left. "WRONG_PIN:0" first locks the
                // asset on the phone, then reports 0.
                val attemptsLeft = verdict.substringAfter(':').toInt()
                if (attemptsLeft == 0) lock()
                finishInterface?.onTransactionIncorrectPinEntered(attemptsLeft)
            }
            verdict == "LOCKED" -> {
                lock()
                finishInterface?.onTransactionIncorrectPinEntered(0)
            }
            else -> finishInterface?.onTransactionFinishFailure(InternalException("${asset.label}: $verdict"))
        }
    }

    /** The server locked the asset: it stays locked on the phone until the PIN is reset. */
    private fun lock() {
        // Marks the asset locked and saves it through AssetManager, so the lock outlives this
        // flow.
        val asset = ubqAsset!!.asset
        asset.setLocked()
        Dag.get<AssetManager>().apply {
            updateAsset(asset)
            save(application.applicationContext)
        }
    }

    /** Before the request waits for the PIN the error goes to onStartFailure, after it to the interfaces. */
    override fun onError(error: Throwable) {
        // While rejectable is null the flow has not started. After that, a reject in progress
        // (rejectInterface set) takes precedence over the finish interface.
        val exception = sdkException(error)
        when {
            rejectable == null -> onStartFailure(exception)
            rejectInterface != null -> rejectInterface?.onTransactionRejectFailure(exception)
            else -> finishInterface?.onTransactionFinishFailure(exception)
        }
    }

    /**
     * Transaction callback used once started; it does nothing.
     */
    class OnStartedCallback : Function1<UbqTransaction, Unit> {
        /**
         * Implements Function1 so it can be passed where a (UbqTransaction) -> Unit callback is
         * expected.
         */
        override fun invoke(transaction: UbqTransaction) {
            // Nothing to do.
        }
    }

    /**
     * Error callback used when starting fails; it does nothing.
     */
    class OnStartFailureCallback : Function1<UbqSdkException, Unit> {
        /**
         * Implements Function1 so it can be passed where a (UbqSdkException) -> Unit callback is
         * expected.
         */
        override fun invoke(exception: UbqSdkException) {
            // Nothing to do.
        }
    }

    /**
     * Adapts the pending request to the (RejectionReason) -> Unit stored in handleRejectionReason,
     * so rejectTransaction never touches the request itself.
     */
    class RejectPinAction(
        private val pin: Rejectable<PinWithBiometrics, RejectionReason>
    ) : Function1<RejectionReason, Unit> {
        /**
         * Hands the reason straight to the pending PIN request, declining it.
         */
        override fun invoke(reason: RejectionReason) {
            pin.reject(reason)
        }
    }
}
