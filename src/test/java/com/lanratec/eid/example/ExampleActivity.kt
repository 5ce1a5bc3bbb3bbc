/*
 * Drives each SDK job from one activity. A method starts a request flow, typeInto points the PIN
 * pad at it, and the SDK's UI callbacks clear the pad between entries and call the flow's finish
 * step once the last PIN is in. Every outcome goes through show, which appends to lines, the list
 * the run watches. Flows are handed over only in onStarted, yet the UI callbacks need them, so
 * each method keeps its flow in a lateinit local assigned in onStarted.
 */
package com.lanratec.eid.example

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import com.lanratec.eid.R
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.components.UbqPinPad
import com.lanratec.eid.sdk.enums.CryptoTypes
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsFinishInterface
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.interfaces.ChangePinFinishInterface
import com.lanratec.eid.sdk.interfaces.ResetPinFinishInterface
import com.lanratec.eid.sdk.interfaces.SubscribeFinishInterface
import com.lanratec.eid.sdk.interfaces.TransactionFinishInterface
import com.lanratec.eid.sdk.interfaces.TransactionRejectInterface
import com.lanratec.eid.sdk.interfaces.UbqPinPadReporting
import com.lanratec.eid.sdk.interfaces.ChangePinUiInterface
import com.lanratec.eid.sdk.interfaces.ResetPinUiInterface
import com.lanratec.eid.sdk.interfaces.SubscribeUiInterface
import com.lanratec.eid.sdk.interfaces.TransactionUiInterface
import com.lanratec.eid.sdk.requests.UbqAddBiometrics
import com.lanratec.eid.sdk.requests.UbqChangePin
import com.lanratec.eid.sdk.requests.UbqRequestFlow
import com.lanratec.eid.sdk.requests.UbqResetPin
import com.lanratec.eid.sdk.requests.UbqTransaction
import com.lanratec.eid.sdk.utils.StringUtil

/**
 * The example app's one screen: a PIN pad, and an action for each job, each ending in a line it
 * shows (and prints). The SDK is set up with the configuration in the app's assets, pointed at the
 * server given as the system property "eid.server".
 */
class ExampleActivity : AppCompatActivity() {
    /**
     * Created in onCreate. Every method that types a PIN uses it, so none of them may run before
     * onCreate.
     */
    lateinit var pinPad: UbqPinPad
    /**
     * Kept in the order shown. Waiting code looks only at the last element, so two equal lines in
     * a row look like one.
     */
    val lines = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the pad's Material buttons inflate with it.
        setTheme(R.style.UbqSdkTheme)
        super.onCreate(savedInstanceState)
        pinPad = UbqPinPad(this)
        // Digit counts are ignored here. Finished PINs reach flows through
        // setOnPinInputFinishListener instead.
        pinPad.setKeyPadOnKeyListener(object : UbqPinPadReporting {
            override fun onDigitsChanged(newAmount: Int) {}
        })
        setContentView(pinPad)
        UbqSdk.enableLogging(Log.WARN)
        // The config's server address is replaced by the eid.server property, which defaults to
        // that same address, so a server on any port can be used. The whole config is read into
        // memory first.
        val config = assets.open("example-config.json").use { String(it.readBytes()) }
            .replace("http://localhost:8765", System.getProperty("eid.server", "http://localhost:8765"))
        // Initialization must come before every other UbqSdk call, and listIdentities right after
        // depends on it.
        UbqSdk.initialize(application, config.byteInputStream())
        listIdentities()
    }

    fun show(line: String) {
        println("example: $line")
        lines += line
    }

    /**
     * Only the message is shown, so two errors with the same message give the same line.
     */
    private fun failed(error: Exception) = show("failed: ${error.message}")

    /** The PIN typed next goes to the flow. */
    private fun typeInto(flow: UbqRequestFlow) {
        // Clearing first drops digits left over from a previous flow.
        pinPad.clear(true)
        // The flow itself is the listener, so the pad hands each finished PIN to whichever flow
        // was attached last.
        pinPad.setOnPinInputFinishListener(flow)
    }

    /**
     * With no assets, joinToString gives an empty string, so the line ends right after the colon
     * and space.
     */
    fun listIdentities() =
        show("identities: " + UbqSdk.assets.joinToString { "${it.getLabel()} (${it.state})" })

    /**
     * Unlike the other jobs, the finish callbacks are handed over in onStarted itself, before
     * either PIN is typed. The UI interface only clears the pad after the first entry, so the
     * confirmation is typed from empty.
     */
    fun subscribe(code: String, puk: String) = UbqSdk.subscribe(code, puk, object : SubscribeUiInterface {
        override fun onSubscribeFirstPinEntered() = pinPad.clear(true)
    }, onStarted = { flow ->
        typeInto(flow)
        flow.finishSubscribe(object : SubscribeFinishInterface {
            override fun onSubscribeCompleted(ubqAsset: UbqAsset) = show("subscribed: ${ubqAsset.getLabel()}")
            override fun onSubscribeFinishFailure(error: UbqSdkException) = failed(error)
            // A wrong PUK is reported with the asset but with no count of attempts left, unlike
            // the PIN cases below.
            override fun onSubscribeIncorrectPukEntered(ubqAsset: UbqAsset) = show("wrong PUK")
        })
        show("type the new PIN twice")
    }, onStartFailure = ::failed)

    /** Approves the request with the id (hex) with the PIN typed next, or rejects it. */
    fun answer(asset: UbqAsset, id: String, approve: Boolean) {
        // Declared before the call because the UI callback needs the flow, which exists only once
        // onStarted has run. Reading it earlier would throw UninitializedPropertyAccessException.
        lateinit var transaction: UbqTransaction
        // The hex id is turned into a UUID through StringUtil.toUuid before the transaction is
        // opened.
        asset.transaction(StringUtil.toUuid(id), transactionUiInterface = object : TransactionUiInterface {
            // The finish step is called from the PIN-entered callback, so it runs only after the
            // pad delivered the PIN to the flow.
            override fun onTransactionPinEntered() = transaction.finishTransaction(object : TransactionFinishInterface {
                override fun onTransactionCompleted(result: String?) = show("approved")
                override fun onTransactionFinishFailure(error: UbqSdkException) = failed(error)
                override fun onTransactionIncorrectPinEntered(pinAttemptsLeft: Int) = show("wrong PIN, $pinAttemptsLeft left")
            })
        }, onStarted = { flow ->
            transaction = flow
            if (approve) {
                // Approval needs a PIN, so only this branch attaches the pad.
                typeInto(flow)
                show("type the PIN")
            } else {
                // Rejecting needs no PIN, so the pad stays attached to whichever flow had it
                // before.
                flow.rejectTransaction(object : TransactionRejectInterface {
                    override fun onTransactionRejected() = show("rejected")
                    override fun onTransactionRejectFailure(error: UbqSdkException) = failed(error)
                })
            }
        }, onStartFailure = ::failed)
    }

    /** The old PIN, then the new one twice. */
    fun changePin(asset: UbqAsset) {
        lateinit var change: UbqChangePin
        asset.changePin(object : ChangePinUiInterface {
            // Each of the first two entries clears the pad so the next PIN starts from empty. Only
            // the confirmation triggers the finish step.
            override fun onChangePinPinEntered() = pinPad.clear(true)
            override fun onChangePinNewPinEntered() = pinPad.clear(true)
            override fun onChangePinPinConfirmed() = change.finishChangePin(object : ChangePinFinishInterface {
                override fun onChangePinCompleted() = show("PIN changed")
                override fun onChangePinFinishFailure(error: UbqSdkException) = failed(error)
                override fun onChangePinIncorrectPinEntered(pinAttemptsLeft: Int) = show("wrong PIN, $pinAttemptsLeft left")
            })
        }, onStarted = { flow ->
            change = flow
            typeInto(flow)
            show("type the old PIN, then the new one twice")
        }, onStartFailure = ::failed)
    }

    /** The new PIN twice. */
    fun resetPin(asset: UbqAsset, puk: String) {
        lateinit var reset: UbqResetPin
        asset.resetPin(puk, resetPinUiInterface = object : ResetPinUiInterface {
            // Only two entries here: the PUK comes as an argument, so the pad takes just the new
            // PIN and its confirmation.
            override fun onResetPinNewPinEntered() = pinPad.clear(true)
            override fun onResetPinPinConfirmed() = reset.finishResetPin(object : ResetPinFinishInterface {
                override fun onResetPinCompleted() = show("PIN reset")
                override fun onResetPinFinishFailure(error: UbqSdkException) = failed(error)
                // Reported as PUK attempts left, not PIN attempts.
                override fun onResetPinIncorrectPukEntered(pukAttemptsLeft: Int) = show("wrong PUK, $pukAttemptsLeft left")
            })
        }, onStarted = { flow ->
            reset = flow
            typeInto(flow)
            show("type the new PIN twice")
        }, onStartFailure = ::failed)
    }

    /** The device's biometric prompt; it hands on the unlocked CryptoObject once the user touched the sensor. */
    var prompt: ((BiometricPrompt.CryptoObject?) -> Unit) -> BiometricPrompt = { authenticated ->
        BiometricPrompt(this, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            // Only success is handled. Errors and failed attempts fall to the callback's empty
            // defaults, so nothing is shown for them. Because the property is a var, it can be
            // replaced with a prompt that answers at once.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = authenticated(result.cryptoObject)
        })
    }

    /** Adds biometrics, confirmed with the PIN typed next. */
    fun addBiometrics(asset: UbqAsset) {
        lateinit var adding: UbqAddBiometrics
        // The activity is passed so the SDK can show its own biometric prompt for this flow. The
        // finish step follows the PIN.
        asset.addBiometrics(this, addBiometricsUiInterface = object : AddBiometricsUiInterface {
            override fun onAddBiometricsPinEntered() = adding.finishAddBiometrics(object : AddBiometricsFinishInterface {
                override fun onAddBiometricsCompleted() = show("biometrics added")
                override fun onAddBiometricsFinishFailure(error: UbqSdkException) = failed(error)
                override fun onAddBiometricsIncorrectPinEntered(pinAttemptsLeft: Int) = show("wrong PIN, $pinAttemptsLeft left")
            })
        }, onStarted = { flow ->
            adding = flow
            typeInto(flow)
            show("type the PIN to add biometrics")
        }, onStartFailure = ::failed)
    }

    /** Approves the request with the id (hex) with biometrics, through the device's prompt. */
    fun answerWithBiometrics(asset: UbqAsset, id: String) {
        lateinit var transaction: UbqTransaction
        asset.transaction(StringUtil.toUuid(id), transactionUiInterface = object : TransactionUiInterface {
            // Here the finish step waits for biometrics instead of a PIN, yet the incorrect-PIN
            // callback must still be implemented.
            override fun onTransactionBiometricsEntered() = transaction.finishTransaction(object : TransactionFinishInterface {
                override fun onTransactionCompleted(result: String?) = show("approved with biometrics")
                override fun onTransactionFinishFailure(error: UbqSdkException) = failed(error)
                override fun onTransactionIncorrectPinEntered(pinAttemptsLeft: Int) = show("wrong PIN, $pinAttemptsLeft left")
            })
        }, onStarted = { flow ->
            transaction = flow
            flow.authenticateWithBiometrics(prompt(flow::onBiometricsAuthenticated),
                BiometricPrompt.PromptInfo.Builder().setTitle("Approve").setNegativeButtonText("Cancel").build())
        }, onStartFailure = ::failed)
    }

    /**
     * This and the next three pass a success lambda and ::failed as the error path, so one line
     * appears either way.
     */
    fun login(asset: UbqAsset, code: String) = asset.identify(code, { show("logged in") }, ::failed)

    fun findProvider(code: String) = UbqSdk.getIdentityProvider(code, { show("provider: ${it.label}") }, ::failed)

    fun revoke(asset: UbqAsset) = asset.revoke({ show("revoked") }, ::failed)

    fun delete(asset: UbqAsset) = asset.delete(false, { show("deleted") }, ::failed)

    /** Lists the asset's derived identities, creates one, and lists them again. */
    fun derivedIdentities(asset: UbqAsset) {
        // Both listings are counted synchronously, so the line gives the count before and after
        // one EC derivation. Starting from none, it reads 0, then 1.
        val before = asset.listDerivedAssets(this).size
        asset.createDerivedAsset(this, CryptoTypes.EC)
        show("derived identities: $before, then ${asset.listDerivedAssets(this).size}")
    }
}
