/*
 * Runs an enrolment as a state machine. execute registers a fresh channel with the code, and every
 * task's completion comes back to onComplete, which reads step to choose the next task: download,
 * bind, then download and unlock. step is set before each task starts, so onError can tell start
 * failures from finish failures. The confirmed PIN and finishSubscribe may arrive in either order,
 * and whichever comes last starts unlock. The channel, asset and provider built while binding are
 * kept in fields and reused by the unlock processor.
 */
package com.lanratec.eid.sdk.requests

import com.lanratec.eid.sdk.SubscribeStarted
import com.lanratec.eid.sdk.backend.assets.Asset
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.AssetRequestXmlReader
import com.lanratec.eid.sdk.backend.assets.AssetV8
import com.lanratec.eid.sdk.backend.assets.IdentityProvider
import com.lanratec.eid.sdk.backend.assets.toAssetInfo
import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.RegistrationTask
import com.lanratec.eid.sdk.backend.filters.NullFilter
import com.lanratec.eid.sdk.backend.processors.BindRequestProcessor
import com.lanratec.eid.sdk.backend.processors.BindResponseProcessor
import com.lanratec.eid.sdk.backend.processors.UnlockRequestProcessor
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.config.EIDAuthConfig
import com.lanratec.eid.sdk.config.Settings
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.enums.EntryCodes
import com.lanratec.eid.sdk.exceptions.CanNotFinishException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.SubscribeFinishInterface
import com.lanratec.eid.sdk.interfaces.SubscribeUiInterface

/**
 * Enrols an identity: the registration code registers a channel, the server's BIND request gives
 * the new asset its master key, and once the user chose the PIN twice (see [onPinInputFinish]) and
 * the app called [finishSubscribe], the UNLOCK request hands the server the PUK and the PIN. The
 * flow has started, and [onStarted] is told, once the asset is bound.
 */
class UbqSubscribe : UbqRequestFlow() {

    /** Where the run stands; the next task's result is read by it. */
    private enum class Step { REGISTER, DOWNLOAD_BIND, BIND, DOWNLOAD_UNLOCK, UNLOCK }

    /**
     * Handed to the UnlockRequestProcessor as a char array when the UNLOCK request is processed;
     * empty until setPuk is called.
     */
    internal var puk: String = ""
    /**
     * Empty until the second PIN entry matches the first; clearInput empties it again.
     */
    internal var pin: String = ""
    private var nonce: String? = null
    /**
     * When set, finishSubscribe reports the bound asset as completed and does not start unlocking
     * from there.
     */
    private var stopBeforeUnlock = false
    private var uiInterface: SubscribeUiInterface? = null
    private var onStarted: (SubscribeStarted) -> Unit = OnStartedCallback
    private var onStartFailure: (UbqSdkException) -> Unit = OnStartFailureCallback
    private var finishInterface: SubscribeFinishInterface? = null
    /**
     * The first accepted PIN entry, kept for comparison with the second; null means the next entry
     * counts as a first entry.
     */
    private var firstPin: String? = null
    /**
     * True once both entries matched; finishSubscribe reads it to decide whether unlocking can
     * start right away.
     */
    private var pinConfirmed = false
    /**
     * Set before each task starts, so onComplete and onError read the step of the task that just
     * ended.
     */
    private var step = Step.REGISTER
    private var channel: Channel? = null
    private var asset: Asset? = null
    /**
     * The provider chosen in bind, reused by the bind-response and unlock processors.
     */
    private var provider: IdentityProvider? = null

    /** @throws UbqSdkException unless the code is a 13-digit registration code */
    fun setNonce(nonce: String?) {
        // A null code fails at once. Otherwise hasValidNonceFormat checks it as a SUBSCRIBE code,
        // and the code is stored only if that call returns without throwing.
        if (nonce == null) throw InvalidArgumentException("Registration code not provided")
        EntryCodes.hasValidNonceFormat(nonce, EntryCodes.SUBSCRIBE)
        this.nonce = nonce
    }

    fun setPuk(puk: String) {
        this.puk = puk
    }

    fun setStopBeforeUnlock() {
        stopBeforeUnlock = true
    }

    fun setUiInterface(uiInterface: SubscribeUiInterface) {
        this.uiInterface = uiInterface
    }

    fun setOnStarted(onStarted: (SubscribeStarted) -> Unit) {
        this.onStarted = onStarted
    }

    fun setOnStartFailure(onStartFailure: (UbqSdkException) -> Unit) {
        this.onStartFailure = onStartFailure
    }

    /**
     * Ends the subscription once the PIN is chosen: [finishInterface] learns the result. Called
     * before the PIN is confirmed, the flow goes on as soon as it is.
     */
    fun finishSubscribe(finishInterface: SubscribeFinishInterface) {
        // Stored before the checks, so a PIN confirmed later still finds it and starts unlocking.
        this.finishInterface = finishInterface
        // Before binding ends there is no asset, so the call fails without starting anything.
        val bound = asset ?: return finishInterface.onSubscribeFinishFailure(CanNotFinishException("Not bound yet"))
        // With stopBeforeUnlock the bound asset is reported at once. With the PIN already
        // confirmed, unlock starts now. Otherwise nothing happens here, and onPinInputFinish
        // starts unlock when the second entry matches.
        when {
            stopBeforeUnlock -> finishInterface.onSubscribeCompleted(bound.toAssetInfo())
            pinConfirmed -> unlock()
        }
    }

    /**
     * Resets the run so the object can start over. onStarted and onStartFailure are replaced by
     * the clear-data callbacks, and deleteData runs last.
     */
    override fun clearData() {
        puk = ""
        clearInput()
        nonce = null
        stopBeforeUnlock = false
        uiInterface = null
        onStarted = ClearDataSuccessCallback
        onStartFailure = ClearDataErrorCallback
        finishInterface = null
        step = Step.REGISTER
        channel = null
        asset = null
        deleteData()
    }

    override fun clearInput() {
        firstPin = null
        pin = ""
        pinConfirmed = false
    }

    override fun execute() {
        // A missing code goes to onStartFailure before any channel is created.
        val code = nonce ?: return onStartFailure(InvalidArgumentException("Registration code not provided"))
        // Every run gets a new channel. It is kept because the download, bind and unlock tasks all
        // address it.
        val newChannel = Dag.channelManager.createChannel()
        channel = newChannel
        // Resetting to REGISTER makes the RegistrationTask's completion lead to the BIND download,
        // even on a second run.
        step = Step.REGISTER
        start(RegistrationTask(Dag.channelManager, application.applicationContext, newChannel), code)
    }

    /** The first PIN must pass the pin policy; the second must repeat it. */
    override fun onPinInputFinish(input: String) {
        // Example: an entry that fails verifyPinPolicy leaves firstPin null. A passing "4826" is
        // stored. "4827" then resets firstPin, so the user starts again. Entering "4826" twice
        // more confirms it.
        val first = firstPin
        when {
            // The policy is checked only on a first entry; a second entry is only compared with
            // the first.
            first == null && !Settings.verifyPinPolicy(input) -> uiInterface?.onSubscribeUnallowedPinEntered()
            first == null -> {
                firstPin = input
                uiInterface?.onSubscribeFirstPinEntered()
            }
            first != input -> {
                // A mismatch also discards the first entry, so the whole PIN is chosen again.
                firstPin = null
                uiInterface?.onSubscribePinNotConfirmed()
            }
            else -> {
                pin = input
                pinConfirmed = true
                uiInterface?.onSubscribePinConfirmed()
                // If finishSubscribe was already called, unlocking starts now; otherwise
                // finishSubscribe starts it when called.
                if (finishInterface != null) unlock()
            }
        }
    }

    /**
     * Tells the UI that the PUK step began, then downloads the pending requests as
     * DOWNLOAD_UNLOCK, so onComplete looks for the UNLOCK request.
     */
    private fun unlock() {
        uiInterface?.onSubscribePukEntered()
        download(Step.DOWNLOAD_UNLOCK)
    }

    /**
     * Serves both the BIND and the UNLOCK download; only the step recorded before the task starts
     * differs.
     */
    private fun download(next: Step) {
        step = next
        start(
            DownloadAssetRequestTask(Dag.channelManager, application.applicationContext, channel, AssetRequestXmlReader(), false),
            NullFilter<AssetRequest>()
        )
    }

    override fun onNext(value: Any?) {}

    /**
     * The order of steps is REGISTER, DOWNLOAD_BIND, BIND, and, once the PIN and finishSubscribe
     * are in, DOWNLOAD_UNLOCK, then UNLOCK.
     */
    override fun onComplete(result: Any?) {
        when (step) {
            Step.REGISTER -> download(Step.DOWNLOAD_BIND)
            // Without a BIND request, request has already reported the error, and the flow stops
            // here.
            Step.DOWNLOAD_BIND -> bind(request(result, AssetRequest.Action.BIND) ?: return)
            Step.BIND -> bound(result as AssetRequest)
            Step.DOWNLOAD_UNLOCK -> {
                val request = request(result, AssetRequest.Action.UNLOCK) ?: return
                // Moving to UNLOCK before the task starts makes later errors go to the finish
                // interface.
                step = Step.UNLOCK
                // The processor gets the PUK as a char array, together with the provider, channel
                // and asset saved during binding.
                val processor = UnlockRequestProcessor(provider, EIDAuthConfig.assetSecMod, puk.toCharArray(), channel, asset)
                processor.setInputSource(StatePreprocessUnlockInputSource(this))
                process(ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel, processor), request)
            }
            Step.UNLOCK -> unlocked(result as AssetRequest)
        }
    }

    /** The request of the action in the downloaded list; a list without one fails the flow. */
    private fun request(result: Any?, action: AssetRequest.Action): AssetRequest? {
        // Takes the first request with the wanted action and ignores the rest; the cast expects a
        // DownloadAssetRequestTask result.
        val request = (result as DownloadAssetRequestTask.AssetRequestList).requests.firstOrNull { it.action == action }
        // onError reports the failure, and the null return lets the caller stop.
        if (request == null) onError(InternalException("The server sent no $action request"))
        return request
    }

    /** A new asset of the channel's provider, named after it and counted, takes the master key. */
    private fun bind(request: AssetRequest) {
        // Example: if the first provider's label is "Bank" and assets "Bank 1" and "Bank 2" exist,
        // count is 2 and the new asset is named "Bank 3".
        val assetManager = Dag.get<AssetManager>()
        // Always the first provider; first() throws NoSuchElementException when the list is empty.
        val boundProvider = assetManager.getProviders().first()
        // Counts every stored asset whose label starts with the provider's label.
        val count = assetManager.getAssets(null).count { it.label.startsWith(boundProvider.label) }
        provider = boundProvider
        // channel!! relies on execute having created the channel in this run.
        asset = AssetV8(channel!!.token, boundProvider, "${boundProvider.label} ${count + 1}", false)
        // BIND is set before the task starts, so its result is passed to bound.
        step = Step.BIND
        start(
            ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel,
                BindRequestProcessor(boundProvider, EIDAuthConfig.assetSecMod, asset)),
            request
        )
    }

    /**
     * Applies the server's BIND answer to the asset and saves it. A failure goes to onError, and
     * since step is still BIND it reaches onStartFailure. onStarted is told only after the save.
     */
    private fun bound(request: AssetRequest) {
        val boundAsset = asset!!
        try {
            BindResponseProcessor(provider, EIDAuthConfig.assetSecMod, boundAsset).process(request)
            val assetManager = Dag.get<AssetManager>()
            assetManager.updateAsset(boundAsset)
            assetManager.save(application.applicationContext)
        } catch (e: Exception) {
            return onError(e)
        }
        onStarted(this)
    }

    /** The server's verdict on the PUK: "OK", or "WRONG_PUK:" and the attempts left. */
    private fun unlocked(request: AssetRequest) {
        // An "OK" verdict completes. Any verdict starting with WRONG_PUK clears the PIN entries,
        // so the next matching pair starts unlock again, because finishInterface is still set. Any
        // other verdict fails, carrying the verdict text.
        val verdict = request.verdict
        val info = asset!!.toAssetInfo()
        when {
            verdict == "OK" -> finishInterface?.onSubscribeCompleted(info)
            verdict.startsWith("WRONG_PUK") -> {
                clearInput()
                finishInterface?.onSubscribeIncorrectPukEntered(info)
            }
            else -> finishInterface?.onSubscribeFinishFailure(InternalException(verdict))
        }
    }

    /** Before the flow started the error goes to onStartFailure, after it to the finish interface. */
    override fun onError(error: Throwable) {
        // Relies on enum order: REGISTER, DOWNLOAD_BIND and BIND count as start failures.
        // DOWNLOAD_UNLOCK and UNLOCK go to the finish interface and are dropped when none is set.
        val exception = sdkException(error)
        if (step <= Step.BIND) onStartFailure(exception) else finishInterface?.onSubscribeFinishFailure(exception)
    }
}
