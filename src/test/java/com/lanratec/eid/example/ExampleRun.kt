/*
 * Runs the example app end to end under Robolectric against a local identity server on a free
 * port. Each step calls an activity method, waits until the activity's last shown line matches,
 * and types PINs by clicking the pad's digit buttons. The steps depend on their order:
 * subscription creates the asset used throughout, and the PIN change and reset decide which PIN
 * later steps type. Revocation comes before a second identity is subscribed and deleted.
 */
package com.lanratec.eid.example

import com.google.android.material.button.MaterialButton
import com.lanratec.eid.R
import com.lanratec.eid.sdk.Host
import com.lanratec.eid.sdk.UbqSdk
import com.lanratec.eid.sdk.backend.gcm.GcmBroadcastReceiver
import com.lanratec.eid.sdk.backend.gcm.GcmIntentService
import com.lanratec.eid.stubs.IdentityServer
import android.content.Intent
import androidx.biometric.BiometricPrompt
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Runs the example app under Robolectric against the server stand-in, as its user would: it asks
 * the server (standing in for its back office) for codes and requests, types PINs on the pad, and
 * waits for each line the app shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    /**
     * Indexed by digit, so the character '7' minus '0' selects button7.
     */
    private val digits = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)

    @Test
    fun runsTheExample() {
        // Port 0 lets the server pick a free port. The property must be set before the activity is
        // built, because onCreate reads it.
        val server = IdentityServer.start(0)
        System.setProperty("eid.server", "http://localhost:${server.port()}")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Each wait compares against the last line only, so a step must expect exactly the latest
        // line it produces.
        fun expect(line: String) {
            Host.await(line) { activity.lines.lastOrNull() == line }
        }
        fun type(pin: String) {
            // Only digit characters are valid, since any other character indexes outside the list.
            pin.forEach { activity.pinPad.findViewById<MaterialButton>(digits[it - '0'])!!.performClick() }
        }
        // Fetched anew each time, so each step reads the SDK's current list.
        fun asset() = UbqSdk.assets.first()
        expect("identities: ")

        val identity = JSONObject(server.issueIdentity())
        val code = identity.getString("code")
        activity.subscribe(code, identity.getString("puk"))
        expect("type the new PIN twice")
        // The same PIN twice, as entry and confirmation.
        type("13579"); type("13579")
        expect("subscribed: Stand-in provider 1")
        activity.listIdentities()
        expect("identities: Stand-in provider 1 (ACTIVE)")

        activity.answer(asset(), server.queueRequest(code, "AUTHENTICATE"), true)
        expect("type the PIN")
        type("13579")
        expect("approved")
        // Rejection needs no PIN, so nothing is typed.
        activity.answer(asset(), server.queueRequest(code, "SIGN"), false)
        expect("rejected")

        activity.changePin(asset())
        expect("type the old PIN, then the new one twice")
        // Old PIN 13579, then the new 24680 twice. The reset below replaces it with 97531, which
        // every later step types.
        type("13579"); type("24680"); type("24680")
        expect("PIN changed")
        activity.resetPin(asset(), identity.getString("puk"))
        expect("type the new PIN twice")
        type("97531"); type("97531")
        expect("PIN reset")

        // A login code tied to the subscribed identity. Its provider is looked up before the code
        // is used to log in.
        val login = server.issueLoginCode(code)
        activity.findProvider(login)
        expect("provider: Stand-in provider")
        activity.login(asset(), login)
        expect("logged in")

        // A push for a pending request reaches the app
        server.queueRequest(code, "AUTHENTICATE")
        // The first push line carries the asset after asset= up to a space and the request id
        // after id=. A line reading asset=X id=Y gives X and Y.
        val push = server.pushes(code).lines().first()
        val intent = Intent().putExtra("msg", "Request").putExtra("asset", push.substringAfter("asset=").substringBefore(' '))
            .putExtra("id", push.substringAfter("id="))
        // The receiver starts the intent service. Robolectric does not run started services by
        // itself, so the service is built from the intent the receiver started and run by hand.
        GcmBroadcastReceiver().onReceive(activity, intent)
        Robolectric.buildIntentService(GcmIntentService::class.java, shadowOf(activity.application).nextStartedService)
            .create().handleIntent()
        // single() requires exactly one push to have been collected.
        val pushed = (activity.application as ExampleApplication).pushes.single()
        activity.answer(asset(), pushed.requestToken.asString(), true)
        expect("type the PIN")
        type("97531")
        expect("approved")

        // Biometrics, with the device's prompt answering as once the user touched the sensor
        activity.addBiometrics(asset())
        // Adding biometrics shows the device prompt, so the run waits for it and answers it as a
        // successful touch.
        Host.awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        expect("type the PIN to add biometrics")
        type("97531")
        expect("biometrics added")
        // For the approval, the prompt is swapped for one whose authenticate hands the
        // CryptoObject straight back and runs callbacks inline, so no prompt session is needed.
        activity.prompt = { authenticated ->
            object : BiometricPrompt(activity, { it.run() }, object : AuthenticationCallback() {}) {
                override fun authenticate(info: PromptInfo, crypto: CryptoObject) = authenticated(crypto)
            }
        }
        activity.answerWithBiometrics(asset(), server.queueRequest(code, "SIGN"))
        expect("approved with biometrics")
        activity.derivedIdentities(asset())
        // After this the identity is revoked, and a revoked identity stays listed as REVOKED.
        expect("derived identities: 0, then 1")

        activity.revoke(asset())
        expect("revoked")
        activity.listIdentities()
        expect("identities: Stand-in provider 1 (REVOKED)")
        // Another identity, to delete
        val other = JSONObject(server.issueIdentity())
        activity.subscribe(other.getString("code"), other.getString("puk"))
        expect("type the new PIN twice")
        type("86420"); type("86420")
        expect("subscribed: Stand-in provider 2")
        // Both identities are listed now, so the second is picked by its label ending in 2.
        activity.delete(UbqSdk.assets.single { it.getLabel().endsWith("2") })
        expect("deleted")
        activity.listIdentities()
        // After deletion only the revoked first identity is left.
        expect("identities: Stand-in provider 1 (REVOKED)")
        server.stop()
    }
}
