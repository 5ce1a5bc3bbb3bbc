/*
 * Exercises two helpers. The QR filter accepts only subscribe and identify links on the app
 * scheme, and the query helper reads the code out of such a link. The battery-optimization dialog
 * is offered only when the package manager knows a vendor battery screen.
 */
package com.lanratec.eid.sdk.backend.utils

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import com.lanratec.eid.sdk.backend.base.ExternalInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppHelpersTest {

    @Test
    fun aScannedCodeIsMatchedAndParsed() {
        val filter = QRCodeFilter.buildIdentifyOrSubscribe()
        val link = "lanratec://eid?method=subscribe&code=1234567890123"
        // Scheme, host and method all have to match. The https link, the unknown method and the
        // opaque form without slashes are rejected.
        assertTrue(filter.match(link))
        assertTrue(filter.match("lanratec://eid?method=identify&nonce=123456789"))
        assertFalse(filter.match("https://eid?method=identify&nonce=123456789"))
        assertFalse(filter.match("lanratec://eid?method=pay"))
        assertFalse(filter.match("lanratec:eid"))
        // The helper is given both "nonce" and "code". The link carries only code, so the value
        // comes from the second name.
        assertEquals("1234567890123", ExternalInterface.getQueryParameter(Uri.parse(link), "nonce", "code"))
    }

    @Test
    fun theBatteryDialogIsOfferedWhereAVendorScreenExists() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No vendor battery activity is registered yet, so the helper returns null.
        assertNull(BatteryOptimizationUtil.getBatteryOptimizationDialog(activity))
        // Registers the vendor battery activity with the shadow package manager, after which the
        // helper returns a dialog that can be shown.
        shadowOf(activity.packageManager).addActivityIfNotPresent(
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
        )
        BatteryOptimizationUtil.getBatteryOptimizationDialog(activity)!!.show()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
