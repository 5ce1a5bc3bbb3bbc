/*
 * Runs the biometrics and derived-identity flows against Host. In setUp, Host initializes, creates
 * an identity and subscribes with PIN 13579, so every test starts with a bound asset. Enrollment
 * is set through the shadow BiometricManager, and prompts are answered through
 * ShadowBiometricPrompt or by overriding BiometricPrompt.authenticate. Results arrive through
 * callbacks, so each test stores them in a local var and waits with Host.await. Adding biometrics
 * goes prompt, then PIN, then finishAddBiometrics. A transaction needs a queued request and a PIN
 * or biometric signature before finishTransaction.
 */
package com.lanratec.eid.sdk.requests

import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import com.lanratec.eid.R
import com.lanratec.eid.sdk.Host
import com.lanratec.eid.sdk.ErrorType
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.enums.CryptoTypes
import com.lanratec.eid.sdk.exceptions.BiometricsNotEnabledException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.AddBiometricsFinishInterface
import com.lanratec.eid.sdk.interfaces.AddBiometricsUiInterface
import com.lanratec.eid.sdk.interfaces.TransactionFinishInterface
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.sdk.utils.StringUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** An app's screen, for the prompts. */
class HostActivity : AppCompatActivity() {
    /**
     * setTheme comes before super.onCreate, so the SDK theme is in place before the activity
     * builds its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.UbqSdkTheme)
        super.onCreate(savedInstanceState)
    }
}

@RunWith(RobolectricTestRunner::class)
class BiometricsAndDerivedTest {
    /**
     * The identity code from Host.identity, kept so that tests can queue requests for it.
     */
    private lateinit var code: String
    private lateinit var asset: UbqAsset
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.initialize()
        val (newCode, puk) = Host.identity()
        code = newCode
        // The PIN given here is the one the tests enter later.
        asset = Host.subscribe(code, puk, "13579") as UbqAsset
    }

    /**
     * Queues an AUTHENTICATE request on the server for this identity and turns the returned id
     * into a UUID for startTransaction.
     */
    private fun queue() = StringUtil.toUuid(Host.server.queueRequest(code, "AUTHENTICATE"))

    /**
     * Sets both whether authentication can succeed and the authenticator type, BIOMETRIC_STRONG.
     */
    private fun biometrics(enrolled: Boolean) = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        .apply { setCanAuthenticate(enrolled); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG) }

    @Test
    fun withBiometricsATransactionCompletesOnItsSignatureAndWithoutItNeedsThePin() {
        biometrics(enrolled = true)
        // With strong biometrics enrolled, the asset reports them available.
        assertTrue(asset.biometricsAvailable(context))
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        var added: UbqAddBiometrics? = null
        var failedAttempts = 0
        // onStarted receives the UbqAddBiometrics flow, and onStartFailure rethrows, so an
        // unexpected start failure fails the test.
        asset.addBiometrics(activity, addBiometricsUiInterface = object : AddBiometricsUiInterface {
            override fun onAddBiometricsIncorrectBiometricsEntered() { failedAttempts++ }
        }, onStarted = { added = it }, onStartFailure = { throw it })
        // The check on start: a failed attempt is reported and the prompt stays; the flow starts after a success
        Host.awaitPrompt()
        // A single failed attempt is delivered to the UI callback, and the prompt stays open.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        Host.await("the failed attempt") { failedAttempts == 1 }
        // A failed attempt does not start the flow.
        assertNull(added)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.await("biometrics to ask for the PIN") { added != null }
        var outcome: Any? = null
        // The subscription PIN must be entered before finishAddBiometrics.
        added!!.onPinInputFinish("13579")
        // Each callback stores a different marker (the text "added", the error, or the attempts
        // left), and only "added" passes.
        added!!.finishAddBiometrics(object : AddBiometricsFinishInterface {
            override fun onAddBiometricsCompleted() { outcome = "added" }
            override fun onAddBiometricsFinishFailure(error: UbqSdkException) { outcome = error }
            override fun onAddBiometricsIncorrectPinEntered(pinAttemptsLeft: Int) { outcome = pinAttemptsLeft }
        })
        Host.await("biometrics to be added") { outcome != null }
        assertEquals("added", outcome)
        // The asset is looked up again in UbqSdk.assets, and the flag is checked on that listed
        // copy.
        val withBiometrics = UbqSdk.assets.single { it.uuid == asset.uuid }
        assertTrue(withBiometrics.biometricsEnabled)

        val flow = Host.startTransaction(withBiometrics, queue()) as UbqTransaction
        // The callback is empty, because the overridden authenticate below never calls it.
        val callback = object : BiometricPrompt.AuthenticationCallback() {}
        // The device's prompt, answered as the host would once the user touched the sensor
        val prompt = object : BiometricPrompt(activity, { it.run() }, callback) {
            // The CryptoObject goes straight to flow.onBiometricsAuthenticated, without any real
            // sensor.
            override fun authenticate(info: PromptInfo, crypto: CryptoObject) = flow.onBiometricsAuthenticated(crypto)
        }
        flow.authenticateWithBiometrics(prompt, BiometricPrompt.PromptInfo.Builder().setTitle("Approve")
            .setNegativeButtonText("Cancel").build())
        // Resetting outcome makes the wait below depend on the transaction's own result.
        outcome = null
        flow.finishTransaction(object : TransactionFinishInterface {
            override fun onTransactionCompleted(result: String?) { outcome = "completed" }
            override fun onTransactionFinishFailure(error: UbqSdkException) { outcome = error }
            override fun onTransactionIncorrectPinEntered(pinAttemptsLeft: Int) { outcome = pinAttemptsLeft }
        })
        Host.await("the biometric transaction") { outcome != null }
        assertEquals("completed", outcome)

        // removeBiometrics clears the flag on this same object.
        withBiometrics.removeBiometrics()
        assertFalse(withBiometrics.biometricsEnabled)
        val again = Host.startTransaction(withBiometrics, queue()) as UbqTransaction
        // Once biometrics are removed, the biometric path throws BiometricsNotEnabledException
        // straight away.
        assertThrows(BiometricsNotEnabledException::class.java) {
            again.authenticateWithBiometrics(prompt, BiometricPrompt.PromptInfo.Builder().setTitle("Approve")
                .setNegativeButtonText("Cancel").build())
        }
        // The second transaction was started but never finished, so Host rejects it.
        Host.reject(again)
    }

    @Test
    fun aCancelledBiometricCheckEndsTheStartAndWithoutTheCheckNoneIsShown() {
        biometrics(enrolled = true)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        var outcome: Any? = null
        asset.addBiometrics(activity, onStarted = { outcome = it }, onStartFailure = { outcome = it })
        Host.awaitPrompt()
        // Cancelling, rather than failing an attempt, ends the start with USER_CANCELED through
        // onStartFailure.
        ShadowBiometricPrompt.cancelCurrentSession()
        Host.await("the start to fail") { outcome != null }
        assertEquals(ErrorType.USER_CANCELED, (outcome as UbqSdkException).errorType)
        // A cancelled start leaves no biometrics flag and no key under the asset's biometrics
        // alias.
        assertFalse(UbqSdk.assets.single { it.uuid == asset.uuid }.biometricsEnabled)
        assertFalse(CryptoManager.checkAliasExistence(asset.asset.biometricsKeyAlias))

        outcome = null
        // With verifyBiometrics false, no prompt is shown and the flow goes straight to asking for
        // the PIN.
        asset.addBiometrics(activity, verifyBiometrics = false, onStarted = { outcome = it }, onStartFailure = { outcome = it })
        Host.await("biometrics to ask for the PIN") { outcome != null }
        assertTrue(outcome is UbqAddBiometrics)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun withoutEnrolledBiometricsTheyAreNotAvailable() {
        biometrics(enrolled = false)
        // With authentication set to fail, the asset reports biometrics unavailable.
        assertFalse(asset.biometricsAvailable(context))
    }

    @Test
    fun aCreatedDerivedIdentityIsListedNextTime() {
        // A newly subscribed asset has no derived assets.
        assertTrue(asset.listDerivedAssets(context).isEmpty())
        val created = asset.createDerivedAsset(context, CryptoTypes.EC)
        // The listing is read again and holds exactly the new id.
        assertEquals(listOf(created.id), asset.listDerivedAssets(context).map { it.id })

        // A transaction for the derived identity completes with its signature
        val flow = Host.startTransaction(asset, queue()) as UbqTransaction
        // derivedAsset is set before the PIN and the finish, which makes the derived identity's
        // signature the result.
        flow.derivedAsset = created
        var signature: Any? = null
        flow.onPinInputFinish("13579")
        flow.finishTransaction(object : TransactionFinishInterface {
            override fun onTransactionCompleted(result: String?) { signature = result }
            override fun onTransactionFinishFailure(error: UbqSdkException) { signature = error }
            override fun onTransactionIncorrectPinEntered(pinAttemptsLeft: Int) { signature = pinAttemptsLeft }
        })
        Host.await("the derived signature") { signature != null }
        // The completed result is a string of lowercase hex digits.
        assertTrue((signature as String).matches(Regex("[0-9a-f]+")))
    }
}
