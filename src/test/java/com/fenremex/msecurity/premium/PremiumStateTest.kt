/*
 * Drives MainActivity's premium views through one pause and resume. The test starts with a licence
 * string and the realtime and anti-keylogger flags set. There the try-premium button is gone and
 * the protection switches show in the drawer and on Home. It then clears them and resumes the same
 * activity. Afterwards the upgrade items must replace the switches in both places, and Info,
 * selected on the bottom navigation, shows go-premium and hides premium info.
 */
package com.fenremex.msecurity.premium

import android.content.ComponentName
import android.os.Looper
import android.view.View
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.fragment.info.InfoFragment
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity.checkPremiumChange: the premium state on the drawer, Home and Info. */
@RunWith(RobolectricTestRunner::class)
class PremiumStateTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun premiumViewsHiddenOnResumeOnceTheLicenceIsGone() {
        val app = RuntimeEnvironment.getApplication()
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // A licence key as LicenseRepository stores it after a valid answer.
        Utils.setString("license", "HELD-KEY")
        // Both flags are set alongside the licence, as a held licence leaves them.
        Utils.setBoolean("prealtime", true)
        Utils.setBoolean("pantikeylogger", true)
        // The controller is kept so the same activity can be paused and resumed later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        // At start the container holds Home, so Home's switches are looked up inside it.
        val home = main.findViewById<View>(R.id.fragment_container)
        assertEquals(View.GONE, main.findViewById<View>(R.id.button_try_premium).visibility)
        assertEquals(View.VISIBLE, main.switchRealTimeProtection.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.switch_realtime_protection).visibility)

        // As a refusal clears it; the screen follows on its next resume.
        Utils.setString("license", "")
        Utils.setBoolean("prealtime", false)
        Utils.setBoolean("pantikeylogger", false)
        // Pause and resume without stopping: the views must follow the changed preferences on
        // resume alone.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.button_try_premium).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.button_enter_licence_key).visibility)
        for (switch in listOf(main.switchRealTimeProtection, main.switchAntiKeyLogger)) {
            assertEquals(View.GONE, switch.visibility)
            // Each drawer switch's direct parent also holds its drawer_item_upgrade, which
            // replaces the hidden switch.
            assertEquals(View.VISIBLE, (switch.parent as View).findViewById<View>(R.id.drawer_item_upgrade).visibility)
        }
        assertEquals(View.GONE, home.findViewById<View>(R.id.switch_realtime_protection).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.switch_anti_keylogger).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.button_grid_realtime_protection_upgrade).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.button_grid_anti_keylogger_upgrade).visibility)

        // Setting selectedItemId runs the navigation listener as a tap would.
        main.bottomNavView.selectedItemId = R.id.navigation_info
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is InfoFragment)
        assertTrue(main.findViewById<View>(R.id.button_go_premium_now).isShown)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_premium_info).visibility)
    }
}
