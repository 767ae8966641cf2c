/*
 * Drives the Home tab through preference values alone: each test writes scan_time, threats_left or
 * a licence key, starts MainActivity, and reads the texts HomeFragment shows. The bottom card
 * follows a priority: threats first, then the premium card for users without a licence, then one
 * of the other cards. setUp accepts the EULA and blocks the scan service bind, so only the
 * fragment's own rendering is under test.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.ui.fragment.home.HomeFragment
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The Home tab's last-scan info and its bottom recommendation card (initializeBottomFeature). */
@RunWith(RobolectricTestRunner::class)
class HomeDashboardTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        Utils.setBoolean(app.getString(R.string.eula_key), true)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun threatsLeftOnDeviceWinTheCardEvenForLicensedUser() {
        // A non-empty key makes hasLicense return 1, yet the threats still take the card, which
        // shows their priority.
        Utils.setString("license", "TEST-KEY")
        Utils.setLong("scan_time", System.currentTimeMillis())
        Utils.setLong("threats_left", 2)
        val home = startHome()
        assertEquals(app.getString(R.string.threats_on_device), text(home, R.id.text_feature_title))
        // The expected text fills the resource template with 2L, the Long form of the stored
        // threats_left value.
        assertEquals(String.format(app.getString(R.string.threat_count_on_device), 2L), text(home, R.id.text_feature_desc))
    }

    @Test
    fun unlicensedUserWithoutThreatsGetsThePremiumCard() {
        val home = startHome()
        assertEquals(app.getString(R.string.title_activity_premium), text(home, R.id.text_feature_title))

        home.findViewById<View>(R.id.button_action).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun licensedUserWithoutThreatsGetsOneOfTheOtherCards() {
        Utils.setString("license", "TEST-KEY")
        val home = startHome()
        // The other card is not fixed, so any of these five titles passes.
        val others = listOf(R.string.rate, R.string.feedback, R.string.blog, R.string.website, R.string.title_web_protection)
                .map { app.getString(it) }
        val title = text(home, R.id.text_feature_title)
        // The title doubles as the assertion message, so a failure shows which card appeared.
        assertTrue(title, title in others)
    }

    @Test
    fun lastScanShowsTodayYesterdayDateOrNever() {
        val now = System.currentTimeMillis()
        val fiveDaysAgo = now - TimeUnit.DAYS.toMillis(5)
        // Each case pairs a scan time with its expected label: 1 hour ago gives today, 30 hours
        // ago gives yesterday, 5 days ago gives a formatted date, and 0 gives never.
        val cases = listOf(
                now - TimeUnit.HOURS.toMillis(1) to app.getString(R.string.today),
                now - TimeUnit.HOURS.toMillis(30) to app.getString(R.string.yesterday),
                fiveDaysAgo to Utils.formatDate(app, fiveDaysAgo, false),
                0L to app.getString(R.string.never))
        // Each case starts a fresh MainActivity, so the label is the one the fragment renders on
        // creation.
        for ((scanTime, shown) in cases) {
            Utils.setLong("scan_time", scanTime)
            assertEquals(shown, text(startHome(), R.id.text_scan_info_up_right))
        }
    }

    /** Starts MainActivity as the splash does and returns the Home tab's view. */
    private fun startHome(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails the test if Home is not the tab shown first.
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment
        return home.requireView()
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()
}
