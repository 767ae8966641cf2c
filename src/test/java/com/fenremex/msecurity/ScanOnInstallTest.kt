/*
 * Checks the install-time scan end to end under Robolectric. A test builds PackageChangeObserver,
 * installs a package in the shadow package manager with chosen APK bytes and a chosen signer, and
 * broadcasts ACTION_PACKAGE_ADDED. It then waits for what the background work leaves behind: a
 * stored threat, a started ThreatListActivity, a notification or a log row. setUp creates
 * WorkManager and writes the premium, switch and EULA flags before any observer exists. tearDown
 * destroys the observer and clears the static singletons. The subscription test instead gets the
 * flags through BillingHelper and MainActivity's switches, and checks that they follow the
 * subscription unless a licence key is held.
 */
package com.fenremex.msecurity

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.Purchase
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.realtime.PackageChangeObserver
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListActivity
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowSettings
import zms.billing.BillingHelper
import java.io.File

/**
 * Scan on install: PackageChangeObserver's package-added receiver → PackageInstallReceiver →
 * WorkManager → ScanWork → AutoScan. Markers: src/main/assets/zms.db, stubs/server/data/bad_md5.txt.
 */
@RunWith(RobolectricTestRunner::class)
class ScanOnInstallTest {

    /**
     * A fresh application per test; the static fields cleared in tearDown are what would otherwise
     * outlive it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned by each test when it builds the observer. A test that fails before that point
     * leaves it uninitialised, which is why tearDown checks isInitialized.
     */
    private lateinit var observer: ServiceController<PackageChangeObserver>

    @Before
    fun setUp() {
        // Android creates the manifest's providers before Application.onCreate; Robolectric tests
        // do not, so the test creates the one that initialises WorkManager (WorkManagerInitializer).
        val provider = app.packageManager.getProviderInfo(
            ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        // Creating the provider with the manifest's provider info, meta-data included, runs the
        // initializers listed there.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create(provider)
        // The premium flag as LicenseRepository writes it, the user's switch and the accepted EULA.
        Utils.setBoolean("prealtime", true)
        Utils.setBoolean("realtime_protection", true)
        Utils.setBoolean(app.getString(R.string.eula_key), true)
    }

    @After
    fun tearDown() {
        // Destroying the observer runs its onDestroy before the next test builds a new one in a
        // new application.
        if (::observer.isInitialized) observer.destroy()
        // WorkManager and androidx.startup keep their instances in static fields, which outlive
        // the test's application; the next test's application, like a new process, starts afresh.
        clearStatic(WorkManagerImpl::class.java, "sDelegatedInstance")
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        // The reflection sets each field to null, so the next getInstance call builds a new
        // instance for the new application.
        clearStatic(AppInitializer::class.java, "sInstance")
        // Stops the global Koin context that this test's application started.
        stopKoin()
    }

    @Test
    fun installedAppWithFileSignatureIsStoredAsThreatAndOpensThreatList() {
        // The observer must exist before install broadcasts, because the package-added receiver is
        // registered by the observer.
        startObserver()
        // The APK bytes carry the file marker; the signer bytes 1, 2, 3 carry none, so the file
        // alone makes it a threat.
        install("com.example.marked", "Marked", "MSECURITY-TEST-SIGNATURE-FILE".toByteArray(), byteArrayOf(1, 2, 3))

        val threat = waitFor("stored threat") { storedThreats().firstOrNull() }
        assertEquals("Test.File.Marker", threat.threat)
        assertEquals("com.example.marked", threat.packageName)
        val shown = waitFor("threat list") { shadowOf(app).nextStartedActivity }
        assertEquals(ThreatListActivity::class.java.name, shown.component!!.className)
        // The threat list is opened with scan 3, the same value the next test finds as the log
        // row's scanType for an install scan.
        assertEquals(3, shown.getIntExtra("scan", -1))
    }

    @Test
    fun installedCleanAppGetsSafeNotificationAndAutoLogRow() {
        startObserver()
        // Neither the APK nor the signer holds a marker, so the scan finds nothing.
        install("com.example.clean", "Clean App", "nothing to see".toByteArray(), byteArrayOf(1, 2, 3))

        val safe = waitFor("safe notification") {
            // The safe notification is picked out by its title string; its text must be the app's
            // label.
            notifications().firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.appsafe) }
        }
        assertEquals("Clean App", safe.extras.getString(Notification.EXTRA_TEXT))
        val log = waitFor("log row") { storedLogs().firstOrNull() }
        // A clean install scan still writes a log row, with type 3 and zero threats, and stores no
        // threat.
        assertEquals(3, log.scanType)
        assertEquals(0, log.threatCount)
        assertEquals(emptyList<ThreatInfo>(), storedThreats())
    }

    @Test
    fun appCleanForEngineButKnownToCloudIsStoredAsThreat() {
        startObserver()
        // These bytes hold no engine marker, so the threat name can only come from the cloud
        // look-up.
        install("com.example.cloud", "Cloud", "MSECURITY-CLOUD-TEST".toByteArray(), byteArrayOf(1, 2, 3))

        val threat = waitFor("stored threat") { storedThreats().firstOrNull() }
        assertEquals("Test.Cloud.Marker", threat.threat)
    }

    @Test
    fun withoutPremiumFlagNewAppIsNotScanned() {
        // Overrides the premium flag that setUp wrote, while the switch stays on.
        Utils.setBoolean("prealtime", false)
        startObserver()
        install("com.example.marked", "Marked", "MSECURITY-TEST-SIGNATURE-FILE".toByteArray(), byteArrayOf(1, 2, 3))
        // Idles the main looper so any scan work the broadcast would enqueue has been enqueued
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle()

        // No work tagged scanWork exists, so the install was never handed to WorkManager.
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag("scanWork").get().size)
    }

    @Test
    fun playSubscriptionUnlocksRealTimeProtectionAndAntiKeyloggerUntilItLapses() {
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Both flags start off, so only the purchase can set the premium flag and only the click
        // can set the switch.
        Utils.setBoolean("prealtime", false)
        Utils.setBoolean("realtime_protection", false)
        ShadowSettings.setCanDrawOverlays(true)
        // A purchase as BillingManager hands it on once its signature is verified.
        val json = "{\"productId\":\"premium_yearly\",\"purchaseState\":0,\"purchaseToken\":\"token\"}"
        // The purchase JSON has purchaseState 0 for the premium_yearly product. The second
        // argument is the signature string that Purchase stores.
        BillingHelper.handlePurchases(listOf(Purchase(json, "verified")))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains the stop requests MainActivity made while applying the stored switch-off state.
        while (shadowOf(app).nextStoppedService != null) Unit

        // The switch click starts the observer only because the purchase has set the premium flag.
        main.switchRealTimeProtection.performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, PackageChangeObserver::class.java), start.component)
        // Only create is run. That is enough for the package-added receiver, just as in
        // startObserver.
        observer = Robolectric.buildService(PackageChangeObserver::class.java, start).create()
        // The anti-keylogger switch is also unlocked by the subscription; its stored flag must
        // turn true.
        main.switchAntiKeyLogger.performClick()
        assertTrue(Utils.getBoolean("anti_keylogger", false))
        // Makes com.example.keys an installed input method, so the keyboard check applies to the
        // package installed next.
        shadowOf(app.getSystemService(InputMethodManager::class.java))
            .setInputMethodInfoList(listOf(InputMethodInfo("com.example.keys", "com.example.keys.Ime", "Keys", null)))
        // The APK is clean; the keyboard marker sits in the signer certificate, so the threat
        // comes from the keylogger check.
        install("com.example.keys", "Keys", "nothing to see".toByteArray(), "MSECURITY-TEST-SIGNATURE-KEYBOARD".toByteArray())
        val threat = waitFor("stored threat") { storedThreats().firstOrNull() }
        assertEquals("Test.Keylogger.Marker", threat.threat)

        // The next query finds no subscription: a new app is no longer scanned.
        BillingHelper.handlePurchases(emptyList())
        install("com.example.keys2", "Keys 2", "nothing to see".toByteArray(), "MSECURITY-TEST-SIGNATURE-KEYBOARD".toByteArray())
        shadowOf(Looper.getMainLooper()).idle()
        // The count stays at 1, the work from the first install, so the second install enqueued
        // nothing.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("scanWork").get().size)
        // The default of true means each key reads false only if false was actually written for
        // it.
        for (key in listOf("prealtime", "pantikeylogger", "pautoupdate")) assertFalse(key, Utils.getBoolean(key, true))

        // A licence key's flags stay without a subscription.
        Utils.setString("license", "HELD-KEY")
        Utils.setBoolean("prealtime", true)
        // With a licence key stored, an empty purchase list no longer clears the premium flag.
        BillingHelper.handlePurchases(emptyList())
        assertTrue(Utils.getBoolean("prealtime", false))
    }

    private fun startObserver() {
        // No start intent is passed; create alone registers the observer's receiver.
        observer = Robolectric.buildService(PackageChangeObserver::class.java).create()
    }

    /** Installs a package whose APK holds [apk] and whose signer is [cert], then broadcasts its arrival. */
    private fun install(pkg: String, label: String, apk: ByteArray, cert: ByteArray) {
        // The APK is a plain file named after the package, and sourceDir points at it, so the scan
        // reads exactly these bytes.
        val file = File(app.filesDir, "$pkg.apk").apply { writeBytes(apk) }
        val signingInfo = SigningInfo()
        // The signer is set through SigningInfo, so the signing certificate carries the cert
        // bytes.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(cert)))
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                sourceDir = file.path
                // nonLocalizedLabel is the label that the safe notification shows as its text.
                nonLocalizedLabel = label
            }
            this.signingInfo = signingInfo
        }
        // Installing only registers the package; the broadcast below is what the observer's
        // receiver reacts to.
        shadowOf(app.packageManager).installPackage(info)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
    }

    private fun clearStatic(type: Class<*>, field: String) {
        // A static field takes a null receiver, so set(null, null) writes null into the field
        // itself.
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Lists every notification the shadow manager holds, for tests that find one by title rather
     * than by id.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

}
