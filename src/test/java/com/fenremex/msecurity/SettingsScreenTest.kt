/*
 * Drives the settings screen the way a user reaches it, through MainActivity's navigation drawer,
 * and checks that its rows change stored preferences and the behaviour that reads them. setUp
 * makes ScanService unbindable and stores the EULA as accepted before any activity is built, and
 * tearDown stops Koin so each test starts with a fresh graph. The mobile-data test makes the
 * active network report cellular transport and watches ConnectionRepository follow the switch. The
 * two browser tests install a browser package, open the browsers dialog through openBrowserRow and
 * read the per-browser choice back with storedChoice.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.repository.ConnectionRepository
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.util.Utils
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Settings, opened from the drawer: mobile-data updates and the web-protection browsers. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    /**
     * A getter, so every read asks Robolectric for the application of the test that is running now
     * instead of holding one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The package installBrowser installs, and the package storedChoice builds its preference key
     * from.
     */
    private val browser = "org.mozilla.firefox"

    @Before
    fun setUp() {
        // With the service unbindable, a bind attempt from an activity fails instead of creating
        // ScanService. The next line stops unbinding from calling onServiceDisconnected.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Written under the app's own EULA key before any activity is built.
        Utils.setBoolean(app.getString(R.string.eula_key), true)
    }

    @After
    fun tearDown() {
        // Stopping Koin lets the next test's application start its graph again, because Koin
        // refuses a second start while one is running.
        stopKoin()
    }

    @Test
    fun mobileDataSwitchDecidesWhetherCellularMayConnect() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network reports only cellular transport, so canConnect hinges on the
        // mobile-data preference.
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
        // Resolved from the Koin graph that the application started, the same graph the activities
        // draw from.
        val connection = KoinContextHandler.get().get<ConnectionRepository>()
        val settings = openSettings()
        val switch = settings.findViewById<SwitchButton>(R.id.switch_settings_mobile_data)
        // The starting state has the switch on and cellular allowed, while no mobile_updates value
        // is stored yet.
        assertTrue(switch.isChecked)
        assertTrue(connection.canConnect())

        // The click goes to the whole row, not the switch. It must flip the switch and store false
        // under mobile_updates, and canConnect reads that value at call time.
        settings.findViewById<View>(R.id.setting_mobile_data).performClick()
        assertFalse(switch.isChecked)
        assertFalse(Utils.getBoolean("mobile_updates", true))
        assertFalse(connection.canConnect())
    }

    @Test
    fun browsersListStoresTheChoiceWhileWebProtectionIsOn() {
        installBrowser(browser)
        Utils.setBoolean("web_protection", true)
        val row = openBrowserRow()
        val switch = row.findViewById<SwitchButton>(R.id.switch_option)
        assertTrue(switch.isChecked) // a supported browser is protected until the user says otherwise

        // Each click flips the switch and stores the new state. The second click proves the stored
        // value follows back to true.
        row.performClick()
        assertFalse(switch.isChecked)
        assertEquals(false, storedChoice())
        row.performClick()
        assertEquals(true, storedChoice())
    }

    @Test
    fun browsersListDoesNotAnswerWhileWebProtectionIsOff() {
        installBrowser(browser)
        val row = openBrowserRow()
        val switch = row.findViewById<SwitchButton>(R.id.switch_option)
        assertFalse(switch.isChecked)

        // While web_protection was never set, the click neither flips the switch nor writes the
        // key, so storedChoice stays null.
        row.performClick()
        assertFalse(switch.isChecked)
        assertNull(storedChoice())
    }

    /**
     * Returns null when the key is absent, which tells "never stored" apart from a stored false.
     * The false default is never used because contains is checked first.
     */
    private fun storedChoice(): Boolean? = app.getSharedPreferences("appconfig", Context.MODE_PRIVATE)
            .let { if (it.contains("web_protection_for_$browser")) it.getBoolean("web_protection_for_$browser", false) else null }

    /** Starts MainActivity as the splash does, taps the drawer's settings item and opens the screen it starts. */
    private fun openSettings(): SettingsActivity {
        // Built with an explicit intent, as the splash starts it. setup runs create, start and
        // resume and makes the activity visible.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Runs the work the activity posted during setup before the drawer menu is touched.
        idle()
        // performIdentifierAction runs the item's handler without opening the drawer. Robolectric
        // records the activity the handler starts instead of launching it.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_settings, 0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // The recorded intent is replayed to build the real SettingsActivity, so any extras the
        // drawer added are kept.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        idle()
        return settings
    }

    /** Opens the browsers dialog from the settings row and returns its only row. */
    private fun openBrowserRow(): View {
        // The row click shows the dialog. The idle lets the dialog show and lay out its list
        // before it is read.
        openSettings().findViewById<View>(R.id.setting_web_protection_browser).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        val list = dialog.getRecyclerView()
        // Only one browser package is installed, so the list must hold exactly one laid-out row.
        assertEquals(1, list.childCount)
        return list.getChildAt(0)
    }

    /** Installs a browser: a package whose activity opens https links. */
    private fun installBrowser(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; name = "Firefox" }
        })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
        val activity = ComponentName(pkg, "$pkg.App")
        // The activity together with a VIEW filter in the DEFAULT and BROWSABLE categories for
        // https is what lets the package resolve as a browser for https links.
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
    }

    /**
     * Runs every task queued on the paused main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
