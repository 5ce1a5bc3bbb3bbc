/*
 * Drives the add-biometrics flow as a chain of server tasks whose results all return through
 * onComplete, where the private step says how to read each one and which task comes next. execute
 * makes the biometrics key and, unless told not to, shows a strong biometric prompt before the
 * first task. The download step builds a processor that hands back a waiting request once it needs
 * the PIN. The app then answers with finishAddBiometrics or rejectAddBiometrics, and confirmed
 * turns the server's verdict into calls on the finish or reject interface.
 */
package com.lanratec.eid.sdk.requests

import android.os.Handler
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanratec.eid.R
import com.lanratec.eid.sdk.ErrorType
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.PushMessage
import com.lanratec.eid.sdk.backend.channels.AddDeviceKeyTask
import com.lanratec.eid.sdk.backend.channels.BiometricsTask
import com.lanratec.eid.sdk.backend.processors.PinWithBiometrics
import com.lanratec.eid.sdk.backend.processors.Rejectable
import com.lanratec.eid.sdk.backend.processors.RejectionReason
import com.lanratec.eid.sdk.backend.processors.UseRequestProcessor
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.config.EIDAuthConfig
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.BiometricsException
import com.lanratec.eid.sdk.exceptions.CanNotFinishException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.NoTransactionAvailableException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsFinishInterface
import com.lanratec.eid.sdk.interfaces.AddBiometricsRejectInterface
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.managers.CryptoManager

/**
 * Adds biometrics to an asset: a key pair that only a biometric prompt unlocks is made under the
 * asset's biometrics alias and, once the device's prompt unlocked it (when [verifyBiometricsOnStart]
 * asks for it), registered at the server (AddDeviceKeyTask), which then asks for the
 * PIN (BiometricsTask and an AUTHENTICATE request). Once the user entered it (see
 * [onPinInputFinish]) the app ends the flow with [finishAddBiometrics], or rejects it with
 * [rejectAddBiometrics]; on the server's approval the asset signs its transactions with the key.
 */
class UbqAddBiometrics : UbqRequestFlow() {

    /** Where the run stands; the next task's result is read by it. */
    private enum class Step { DEVICE_KEY, BIOMETRICS, SYNC, DOWNLOAD, CONFIRM, DONE }

    /**
     * Posted once the request waits for the PIN; clearData swaps in ClearDataAction.
     */
    internal var onStarted: (UbqAddBiometrics) -> Unit = OnStartedAction
    /**
     * Told of errors that occur before any request waits, prompt errors included.
     */
    internal var onStartFailure: (UbqSdkException) -> Unit = OnStartFailureAction
    /**
     * When false, execute starts the device key task at once without a prompt.
     */
    internal var verifyBiometricsOnStart = true
    /**
     * The prompt's host; verifyFragmentActivity wins when both are set, and one of them must be
     * set when the prompt is shown.
     */
    internal var verifyFragment: Fragment? = null
    internal var verifyFragmentActivity: FragmentActivity? = null
    internal var uiInterface: AddBiometricsUiInterface? = null
    /**
     * Set by onPinInputFinish; finishAddBiometrics refuses to run while it is null.
     */
    internal var pin: String? = null
    /**
     * Set together with rejectable when the request waits; rejectAddBiometrics needs it.
     */
    internal var handleRejectionReason: ((RejectionReason) -> Unit)? = null
    private var finishInterface: AddBiometricsFinishInterface? = null
    private var rejectInterface: AddBiometricsRejectInterface? = null
    /**
     * Null until the processor asks for the PIN; onError uses it to tell start failures from later
     * ones.
     */
    private var rejectable: Rejectable<PinWithBiometrics, RejectionReason>? = null
    private var step = Step.DEVICE_KEY

    /** Confirms with the PIN the user entered; [finishInterface] learns the result. */
    fun finishAddBiometrics(finishInterface: AddBiometricsFinishInterface) {
        this.finishInterface = finishInterface
        val waiting = rejectable
        // Both the waiting request and the PIN are needed; finishing earlier fails at once with
        // CanNotFinishException and changes nothing but finishInterface.
        if (waiting == null || pin == null) {
            return finishInterface.onAddBiometricsFinishFailure(CanNotFinishException("No PIN entered"))
        }
        OnCompleteClearAction(this, waiting).invoke()
    }

    /** Declines; [rejectInterface] learns when the server recorded it. */
    fun rejectAddBiometrics(rejectInterface: AddBiometricsRejectInterface) {
        // Stored first, so the RJ verdict and any later error reach this interface instead of
        // finishInterface.
        this.rejectInterface = rejectInterface
        val reject = handleRejectionReason
            ?: return rejectInterface.onAddBiometricsRejectFailure(CanNotFinishException("Nothing to reject"))
        // Declines with USER_REJECTED through the action built when the request started waiting.
        reject(RejectionReason.USER_REJECTED)
    }

    override fun clearData() {
        onStarted = ClearDataAction
        onStartFailure = ClearDataErrorAction
        verifyBiometricsOnStart = true
        verifyFragment = null
        verifyFragmentActivity = null
        uiInterface = null
        clearInput()
        handleRejectionReason = null
        finishInterface = null
        rejectInterface = null
        rejectable = null
        step = Step.DEVICE_KEY
        deleteData()
    }

    override fun clearInput() {
        pin = null
    }

    override fun execute() {
        val asset = ubqAsset!!.asset
        // Made on each run under the asset's biometrics alias; its public key is what
        // AddDeviceKeyTask sends.
        val publicKey = CryptoManager.generateEcKeyPair(asset.biometricsKeyAlias, true)
        // Reset here, so a rerun reads the first result as the device key's.
        step = Step.DEVICE_KEY
        // Deferred in a lambda so it runs either right away or from the prompt's success callback.
        val addDeviceKey = { start(AddDeviceKeyTask(Dag.channelManager, application.applicationContext, channel()), publicKey) }
        if (!verifyBiometricsOnStart) return addDeviceKey()
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = addDeviceKey()

            // The prompt stays open for another attempt
            override fun onAuthenticationFailed() {
                uiInterface?.onAddBiometricsIncorrectBiometricsEntered()
            }

            // A cancel, by the user or the system, is reported as such; any other error as a biometrics failure
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The key made above is removed on any prompt error, so no half-added key stays
                // behind.
                CryptoManager.deleteKey(asset.biometricsKeyAlias)
                onStartFailure(when (errorCode) {
                    BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
                        UbqSdkException(ErrorType.USER_CANCELED, errString.toString())
                    else -> BiometricsException(errString.toString())
                })
            }
        }
        // getMainExecutor runs the prompt callbacks on the main thread.
        val executor = ContextCompat.getMainExecutor(application)
        // The activity is tried first; without it verifyFragment must be non-null or the !!
        // throws.
        val prompt = verifyFragmentActivity?.let { BiometricPrompt(it, executor, callback) }
            ?: BiometricPrompt(verifyFragment!!, executor, callback)
        // BIOMETRIC_STRONG allows no device credential, which is why the builder needs negative
        // button text.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(application.getString(R.string.ubqsdk_biometrics_title))
            .setNegativeButtonText(application.getString(R.string.ubqsdk_biometrics_cancel))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        // The new key, unlocked by the prompt, is its CryptoObject
        CryptoManager.encryptEcKey(publicKey, asset.biometricsKeyAlias, prompt, info)
    }

    /**
     * Looked up anew on each call from the asset's token.
     */
    private fun channel() = Dag.channelManager.getChannel(ubqAsset!!.asset.token)

    override fun onPinInputFinish(input: String) {
        pin = input
        uiInterface?.onAddBiometricsPinEntered()
    }

    /**
     * Progress values are ignored; only onComplete moves the steps.
     */
    override fun onNext(value: Any?) {}

    /**
     * Each branch sets the next step before starting its task, so that task's result, however soon
     * it arrives, is read under the right step.
     */
    override fun onComplete(result: Any?) {
        when (step) {
            Step.DEVICE_KEY -> {
                step = Step.BIOMETRICS
                // The alias goes as US-ASCII bytes.
                start(BiometricsTask(Dag.channelManager, application.applicationContext, channel()),
                    ubqAsset!!.asset.biometricsKeyAlias.toByteArray(Charsets.US_ASCII))
            }
            Step.BIOMETRICS -> {
                step = Step.SYNC
                startGetPushSyncTask(ubqAsset!!.asset.token)
            }
            Step.SYNC -> {
                step = Step.DOWNLOAD
                // The sync task's result is read as the Token of the push message to download.
                startDownloadTask(PushMessage(result as Token, ubqAsset!!.asset))
            }
            Step.DOWNLOAD -> {
                // Only the first request is used, whatever its action; an empty list is an error.
                val request = (result as DownloadAssetRequestTask.AssetRequestList).requests.firstOrNull()
                    ?: return onError(NoTransactionAvailableException())
                val asset = ubqAsset!!.asset
                val processor = UseRequestProcessor(asset.provider, EIDAuthConfig.assetSecMod, channel(), asset)
                processor.setPinSource { action, _, _, _, _ ->
                    // Runs on the processor's thread: the confirmation now waits for the PIN
                    rejectable = action
                    handleRejectionReason = OnCompleteRejectAction(action)
                    // onStarted is posted through the Handler from Dag, so it runs off the
                    // processor's thread.
                    Dag.get<Handler>().post { onStarted(this) }
                }
                step = Step.CONFIRM
                process(ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel(), processor), request)
            }
            Step.CONFIRM -> confirmed(result as AssetRequest)
            Step.DONE -> {}
        }
    }

    /** The server's verdict: "OK" enables biometrics, "WRONG_PIN:" gives the attempts left. */
    private fun confirmed(request: AssetRequest) {
        // DONE is set first, so a late onComplete falls through to the empty branch.
        step = Step.DONE
        val verdict = request.verdict
        val asset = ubqAsset!!.asset
        when {
            // A rejected request wins over any verdict and removes the key.
            request.status == AssetRequest.Status.RJ -> {
                CryptoManager.deleteKey(asset.biometricsKeyAlias)
                rejectInterface?.onAddBiometricsRejected()
            }
            verdict == "OK" -> {
                // Only this branch enables biometrics; updateAsset and save keep the change in
                // AssetManager.
                asset.isBiometricsEnabled = true
                Dag.get<AssetManager>().apply {
                    updateAsset(asset)
                    save(application.applicationContext)
                }
                finishInterface?.onAddBiometricsCompleted()
            }
            verdict.startsWith("WRONG_PIN:") -> {
                CryptoManager.deleteKey(asset.biometricsKeyAlias)
                // The count is what follows the first colon: WRONG_PIN:2 gives 2; the key is
                // removed first.
                finishInterface?.onAddBiometricsIncorrectPinEntered(verdict.substringAfter(':').toInt())
            }
            else -> onError(InternalException(verdict))
        }
    }

    override fun onError(error: Throwable) {
        val exception = sdkException(error)
        when {
            // Without a waiting request the flow never started; after a reject the reject
            // interface hears errors, else the finish interface does.
            rejectable == null -> onStartFailure(exception)
            rejectInterface != null -> rejectInterface?.onAddBiometricsRejectFailure(exception)
            else -> finishInterface?.onAddBiometricsFinishFailure(exception)
        }
    }
}
