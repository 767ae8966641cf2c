/*
 * Exercises web protection. The Home tile switches it on, a binding built by hand connects
 * WebProtectionAccessibilityService, and synthetic accessibility events from the `chrome` package
 * play the browser's window changes and address-bar text. switchOnWithServiceEnabled and browsing
 * set the stage in a fixed order. The service is enabled in secure settings, bound through
 * connectService, MainActivity is built and its tile tapped, and then events are fed. Results are
 * read from notification 106, recorded activity starts, preferences and the URL checks that
 * ScanListener collects over EventBus. WebProtection is a process-wide singleton, so setUp and
 * tearDown stop it and empty its whitelist around every test.
 */
package com.fenremex.msecurity

import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.WebProtectionAccessibilityService
import com.fenremex.msecurity.service.webprotection.Events
import com.fenremex.msecurity.service.webprotection.WebProtection
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.util.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Web protection: switched on from the Home tile, then driven by browser accessibility events. */
@RunWith(RobolectricTestRunner::class)
class WebProtectionTest {

    private val app = RuntimeEnvironment.getApplication()
    private val chrome = "com.android.chrome"
    /**
     * Kept so tearDown can destroy the bound service. It is null in tests that never connect it.
     */
    private var service: ServiceController<WebProtectionAccessibilityService>? = null
    /**
     * Set by switchOnWithServiceEnabled so later tile taps reach the same activity.
     */
    private var main: MainActivity? = null
    /** The URL checks the app completed, as its Scanner reports them. */
    private val scans = ScanListener()

    @Before
    fun setUp() {
        // As in the other screen tests, ScanService cannot be bound and the EULA counts as
        // accepted.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        // The system has accessibility, whether or not our service is on.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // Registered before anything runs, so no completed check is missed. EventBus.getDefault is
        // one shared instance, so tearDown must unregister it.
        EventBus.getDefault().register(scans)
        resetWebProtection()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(scans)
        // The service is destroyed before the reset, so nothing keeps listening into the next
        // test.
        service?.destroy()
        resetWebProtection()
        stopKoin()
    }

    /** WebProtection, its URL whitelist and scan cache are process-wide singletons: stopped and empty between tests. */
    private fun resetWebProtection() {
        WebProtection.getInstance(app).run {
            stop(app)
            getWhiteList().forEach { removeFromWhiteList(it) }
        }
    }

    @Test
    fun switchingOnWithTheServiceOffOpensTheAccessibilitySettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // grid_feature_1 is the web-protection tile. With the service not enabled in settings, the
        // tap shows a dialog instead of switching protection on.
        main.findViewById<View>(R.id.grid_feature_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        // POSITIVE opens the system accessibility settings, records that under
        // accessibility_dialog_call, and leaves web_protection off.
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).nextStartedActivity.action)
        assertTrue(Utils.getBoolean("accessibility_dialog_call", false))
        assertFalse(Utils.getBoolean("web_protection", false))
    }

    @Test
    fun backFromTheSettingsWithTheServiceOnTheDialogSwitchesItOn() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.grid_feature_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        // In the settings the user turns the service on; the system binds it; the user comes back.
        enableServiceInSettings()
        connectService()
        // Resuming with accessibility_dialog_call set and the service now bound shows a second
        // dialog. Its POSITIVE switches protection on and clears the flag.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(Utils.getBoolean("web_protection", false))
        assertTrue(WebProtection.getInstance(app).isRunning(app))
        assertFalse(Utils.getBoolean("accessibility_dialog_call", true))
    }

    @Test
    fun switchingOffCancelsTheNotificationAndStopsListening() {
        val wp = browsing("https://www.safe-site.example/")
        val notifications = app.getSystemService(NotificationManager::class.java)
        // browsing leaves the protection notification shown under id 106.
        assertNotNull(shadowOf(notifications).getNotification(106))

        // A tap on the tile while protection is on switches it off.
        main!!.findViewById<View>(R.id.grid_feature_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(shadowOf(notifications).getNotification(106))
        assertFalse(Utils.getBoolean("web_protection", true))
        assertFalse(app.getSharedPreferences("WebProtectionState", 0).getBoolean("isRunning", true))
        // An event that arrives after the switch-off must neither repost the notification nor
        // restart protection.
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(notifications).getNotification(106))
        assertFalse(WebProtection.getInstance(app).isRunning(app))
    }

    @Test
    fun browserInFrontShowsTheProtectionNotificationOnceADay() {
        installPackage(chrome, "Chrome")
        val wp = switchOnWithServiceEnabled()
        assertTrue(Utils.getBoolean("web_protection", false))
        // Switching on also writes isRunning into the WebProtectionState preferences.
        assertTrue(app.getSharedPreferences("WebProtectionState", 0).getBoolean("isRunning", false))
        val notifications = app.getSystemService(NotificationManager::class.java)

        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(notifications).getNotification(106)
        assertNotNull(shown)
        // The text names the browser by the label installPackage gave it.
        assertEquals("Checking web sites in Chrome", shown.extras.getCharSequence("android.text").toString())

        // Cancelled by hand to see whether the next event posts it again, which it must not do
        // within the same day.
        notifications.cancel(106)
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(notifications).getNotification(106))

        // A day after the last one, it shows again.
        Utils.setLong("notif_last_wp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) - 1000)
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(shadowOf(notifications).getNotification(106))
    }

    @Test
    fun dangerousSiteOpensTheWarningPageThroughTheProvider() {
        val wp = browsing("https://www.safe-site.example/start")

        // Address-bar text without a scheme. The warning's redir carries it back with a trailing
        // slash.
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "dangerous-site.example/login"))

        // The warning is started from background work, so the recorded start is polled for.
        val warning = waitFor("an activity start") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, warning.action)
        // The warning opens in the same browser the event came from.
        assertEquals(chrome, warning.component!!.packageName)
        val page = warning.data!!
        assertEquals("content", page.scheme)
        assertEquals("${app.packageName}.webprotection.provider", page.authority)
        // The provider's content URI carries the page type, the blocked address as redir and the
        // previous page as back, and both addresses end with an added slash.
        assertEquals("takeaction", page.getQueryParameter("type"))
        assertEquals("dangerous-site.example/login/", page.getQueryParameter("redir"))
        assertEquals("https://www.safe-site.example/start/", page.getQueryParameter("back"))
        // The page the browser is given is the app's warning page.
        val html = app.contentResolver.openInputStream(page)!!.bufferedReader().readText()
        // The provider serves the bundled action.html unchanged.
        assertEquals(app.assets.open("action.html").bufferedReader().readText(), html)
    }

    @Test
    fun cleanSiteOpensNothing() {
        val wp = browsing("https://unknown-site.example/")

        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "https://safe-site.example/news"))

        // Waits for the check itself, then 200 ms of sleep and an idle, so a late activity start
        // would show before none is asserted.
        waitUntil("the URL check") { scans.urls.contains("safe-site.example") }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun addToWhiteListOpensTheSiteAndStopsFurtherChecks() {
        val wp = browsing("https://www.safe-site.example/start")

        // The warning page's "add to whitelist" link, as the address bar shows it once tapped (its host, no scheme).
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            "type+addtowl---url+dangerous-site.example...login---content.provider.wp"))

        val site = shadowOf(app).nextStartedActivity
        assertEquals("http://dangerous-site.example/login", site.dataString)
        assertEquals(chrome, site.component!!.packageName)
        assertTrue(WebProtection.getInstance(app).getWhiteList().contains("dangerous-site.example"))

        // Switched off (which clears the scan cache) and on again, the user visits the site again, then a clean one.
        main!!.findViewById<View>(R.id.grid_feature_1).performClick()
        main!!.findViewById<View>(R.id.grid_feature_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "https://dangerous-site.example/login"))
        // settle gives an unwanted check time to run. No check and no warning show that the
        // whitelist is consulted before any scan.
        settle()
        assertTrue(scans.urls.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        // Protection is on and other sites are still checked.
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "https://safe-site.example/"))
        waitUntil("the URL check of the clean site") { scans.urls.contains("safe-site.example") }
        // Exactly one check is recorded, so the whitelisted visit added none.
        assertEquals(listOf("safe-site.example"), scans.urls)
    }

    @Test
    fun continueOpensTheSiteWithoutWhiteListingIt() {
        val wp = browsing("https://www.safe-site.example/start")

        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            "type+continue---url+dangerous-site.example...login---content.provider.wp"))

        // continue opens the site the same way addtowl does, but the host stays off the whitelist.
        assertEquals("http://dangerous-site.example/login", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(WebProtection.getInstance(app).getWhiteList().contains("dangerous-site.example"))
        // For now the site passes without a check or a warning.
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "https://dangerous-site.example/login"))
        settle()
        assertTrue(scans.urls.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun browserSwitchedOffInSettingsPausesProtection() {
        val wp = switchOnWithServiceEnabled()
        // The browser's own switch in settings is turned off. The next event must then pause
        // protection: wp_paused set, protection not running and no notification.
        Utils.setBrowserPref(chrome, false)

        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(Utils.getBoolean("wp_paused", false))
        assertFalse(WebProtection.getInstance(app).isRunning(app))
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(106))
    }

    /** Web protection on, Chrome in front with [url] in its address bar. */
    private fun browsing(url: String): WebProtectionAccessibilityService {
        val wp = switchOnWithServiceEnabled()
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        // The window event first brings the browser to the front, then the text event fills its
        // address bar. The idle runs what those events posted.
        wp.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, url))
        shadowOf(Looper.getMainLooper()).idle()
        return wp
    }

    /** The user has enabled the service in the accessibility settings, the system has bound it, and the Home tile is tapped. */
    private fun switchOnWithServiceEnabled(): WebProtectionAccessibilityService {
        enableServiceInSettings()
        val wp = connectService()
        // Built after the service is bound, so the tile tap finds it enabled and switches
        // protection on without a dialog.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main!!.findViewById<View>(R.id.grid_feature_1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return wp
    }

    /** What the accessibility settings store once the user turns our service on. */
    private fun enableServiceInSettings() {
        // Stored as package/class, the form in which the system lists enabled accessibility
        // service components.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${WebProtectionAccessibilityService::class.java.name}")
    }

    /** Binds the service as the system does: its client binder gets a connection that keeps the service info. */
    private fun connectService(): WebProtectionAccessibilityService {
        // create only runs onCreate. The binding below does the rest of what the system would do.
        val controller = Robolectric.buildService(WebProtectionAccessibilityService::class.java).create()
        service = controller
        // A var so the proxy can replace it on setServiceInfo, and getServiceInfo then returns the
        // latest value.
        var info = AccessibilityServiceInfo()
        // A dynamic proxy implements the connection interface. It stores and returns the service
        // info, and answers every other call with false, 0 or null by return type, so primitive
        // returns never get null.
        val connection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAccessibilityServiceConnection::class.java)) { _, method, args ->
            when (method.name) {
                "getServiceInfo" -> info
                "setServiceInfo" -> { info = args[0] as AccessibilityServiceInfo; null }
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as IAccessibilityServiceConnection
        // onBind returns the client binder, and init hands it the connection, connection id 1 and
        // a token. Afterwards the service has set its info through setServiceInfo, as the check
        // below shows.
        IAccessibilityServiceClient.Stub.asInterface(controller.get().onBind(Intent())).init(connection, 1, Binder())
        shadowOf(Looper.getMainLooper()).idle()
        // The service must have asked for events from the `chrome` package.
        assertTrue(info.packageNames.contains(chrome))
        return controller.get()
    }

    /** An event from Chrome; for text events, the source is the address bar holding [text]. */
    private fun event(type: Int, text: String? = null): AccessibilityEvent {
        val event = AccessibilityEvent.obtain(type)
        event.packageName = chrome
        event.eventTime = System.currentTimeMillis()
        if (text != null) {
            val urlBar = AccessibilityNodeInfo.obtain()
            urlBar.text = text
            // The shadow lets the event carry a source node, and that node holds the address-bar
            // text.
            shadowOf(event).setSourceNode(urlBar)
        }
        return event
    }

    private fun installPackage(pkg: String, label: String) {
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(info)
    }

    /** Gives a URL check that should not happen 1 s to show up. */
    private fun settle() {
        // 20 rounds of 50 ms of looper time and 50 ms of real sleep, about 1 s of each.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Collects the url of every ScanCompletedEvent. A CopyOnWriteArrayList lets events be added
     * from another thread while the test reads the list.
     */
    class ScanListener {
        val urls = CopyOnWriteArrayList<String>()

        @Subscribe
        fun onScanCompleted(event: Events.ScanCompletedEvent) {
            urls.add(event.url)
        }
    }
}
