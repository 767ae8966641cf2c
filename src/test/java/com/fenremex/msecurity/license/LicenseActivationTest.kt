/*
 * Tests the licence dialog reached from MainActivity's enter-licence-key button. openLicenceDialog
 * builds MainActivity with ScanService unbindable, clicks the button and returns the dialog it
 * shows. One test types a key and waits until it is refused. It then checks that the licence
 * string, its timestamp and five premium flags are cleared while the dialog stays open. The other
 * presses the button with an empty field and checks the field's error and the unchanged button
 * text.
 */
package com.fenremex.msecurity.license

import android.app.Dialog
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenremex.msecurity.R
import com.fenremex.msecurity.waitUntil
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Licence-key activation: the drawer's "enter licence key" → LicenseBottomSheetDialog → LicenseRepository. */
@RunWith(RobolectricTestRunner::class)
class LicenseActivationTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun refusedKeyClearsPremiumPreferencesAndShowsNotVerified() {
        val dialog = openLicenceDialog()
        // As an earlier valid answer left them (set once the screen is up: without the overlay
        // permission its start turns realtime_protection off).
        for (key in listOf("prealtime", "pantikeylogger", "pautoupdate", "realtime_protection", "anti_keylogger")) {
            Utils.setBoolean(key, true)
        }
        // A nonzero time, so reading 0 afterwards proves the value was reset.
        Utils.setLong("license_last_time", 30)

        dialog.findViewById<EditText>(R.id.edit_license).setText("abcd-efgh-ijkl")
        dialog.findViewById<View>(R.id.button_license).performClick()
        val text = dialog.findViewById<TextView>(R.id.text_license)
        // The stand-in licence server refuses every key.
        waitUntil("licence refused") { text.text.toString() == app.getString(R.string.license_not_verified) }

        // The default "unset" tells a value written as empty apart from a missing key.
        assertEquals("", Utils.getString("license", "unset"))
        // The default -1 likewise proves that 0 was written.
        assertEquals(0L, Utils.getLong("license_last_time", -1))
        for (key in listOf("prealtime", "pantikeylogger", "pautoupdate", "realtime_protection", "anti_keylogger")) {
            // The default is true, so false proves each flag was written off rather than left
            // absent.
            assertFalse(key, Utils.getBoolean(key, true))
        }
        // A refused key leaves the dialog open for another try.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun emptyKeyIsRefusedByTheDialog() {
        val dialog = openLicenceDialog()

        dialog.findViewById<View>(R.id.button_license).performClick()
        // A single idle suffices here: the empty field is refused without waiting for any answer.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.error_empty_field_license_key),
                dialog.findViewById<EditText>(R.id.edit_license).error.toString())
        // No check started: the button still offers activation instead of "verifying".
        assertEquals(app.getString(R.string.activate_now), dialog.findViewById<TextView>(R.id.text_license).text.toString())
    }

    private fun openLicenceDialog(): Dialog {
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Built without an explicit intent, unlike the whitelist test.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.button_enter_licence_key).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog the button click just showed.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }
}
