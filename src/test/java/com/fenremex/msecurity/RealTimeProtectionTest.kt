/*
 * Drives MainActivity under Robolectric to check when the real-time protection switch, the stored
 * flags and the overlay permission start or stop PackageChangeObserver. Each test first writes its
 * flags through Utils and then opens the activity with startMain. startMain drains the stop
 * requests the activity makes while applying a switched-off state. After that, nextStartedService
 * and nextStoppedService show only what the test's own clicks or broadcasts caused. Robolectric
 * only records service starts, so a test that needs the notification builds the service itself
 * from the recorded intent. Koin is stopped after every test so one test's global context does not
 * carry into the next.
 */
package com.fenremex.msecurity

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.realtime.PackageChangeObserver
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** Real-time protection: the switch, the overlay permission, the premium gate and the restart after boot. */
@RunWith(RobolectricTestRunner::class)
class RealTimeProtectionTest {

    /**
     * Robolectric gives each test a fresh application; every preference written through Utils in a
     * test belongs to it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The one component that every start and stop assertion in this class compares against.
     */
    private val observer = ComponentName(app, PackageChangeObserver::class.java)

    @Before
    fun setUp() {
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        // With false, unbindService does not call the connection's onServiceDisconnected, just as
        // on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun switchOnStartsObserverWithNotification107AndOffStopsIt() {
        // Sets the premium flags so the premium gate does not block the switch.
        grantLifetimeLicence()
        // With the overlay permission already granted, the click goes straight to starting the
        // observer and no permission dialog appears.
        ShadowSettings.setCanDrawOverlays(true)
        val main = startMain()

        main.switchRealTimeProtection.performClick()
        assertTrue(Utils.getBoolean("realtime_protection", false))
        val start = shadowOf(app).nextStartedService
        assertEquals(observer, start.component)
        // The start is only recorded. Building the service from that intent and calling
        // onStartCommand with flags 0 and startId 1 is what posts notification 107 and moves the
        // service to the foreground.
        val service = Robolectric.buildService(PackageChangeObserver::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(notificationManager()).getNotification(107)
        assertEquals("notification_rtp", notification.channelId)
        assertEquals(107, shadowOf(service.get()).lastForegroundNotificationId)

        // The second click turns the switch back off. This must store false and request a stop of
        // the same component.
        main.switchRealTimeProtection.performClick()
        assertFalse(Utils.getBoolean("realtime_protection", true))
        assertEquals(observer, shadowOf(app).nextStoppedService.component)
        // A stop is only recorded too. Destroying the built service runs its onDestroy, after
        // which notification 107 must be gone.
        service.destroy()
        assertNull(shadowOf(notificationManager()).getNotification(107))
    }

    @Test
    fun switchWithoutOverlayPermissionAsksForItAndTurnsOnOnceGranted() {
        grantLifetimeLicence()
        // No setCanDrawOverlays here, so the overlay check fails on the first click.
        val main = startMain()

        main.switchRealTimeProtection.performClick()
        // While the permission is missing the switch stays off and no service is started; only the
        // explanation dialog appears.
        assertFalse(main.switchRealTimeProtection.isChecked)
        assertNull(shadowOf(app).nextStartedService)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Confirming the dialog opens the system overlay settings screen for a result, with
        // request code 2.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(2, request.requestCode)

        // The permission is granted before the result arrives, and the result code is
        // RESULT_CANCELED. The switch turning on therefore shows that the activity checks the
        // permission again rather than trusting the result code.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(main.switchRealTimeProtection.isChecked)
        assertTrue(Utils.getBoolean("realtime_protection", false))
        assertEquals(observer, shadowOf(app).nextStartedService.component)
    }

    @Test
    fun appStartWithoutPremiumFlagKeepsObserverStopped() {
        // The switch is stored on, but the premium flag is not set.
        Utils.setBoolean("realtime_protection", true)
        ShadowSettings.setCanDrawOverlays(true)
        startMain()

        // Even with the switch on and the overlay granted, the activity starts nothing without the
        // premium flag.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun bootStartsObserverOnlyWithSwitchAndPremiumFlag() {
        Utils.setBoolean("realtime_protection", true)
        // First boot: the switch is on, but there is no premium flag, so nothing may start.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, so it must be idled before the receiver
        // has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        // With both the switch and the premium flag set, the same boot broadcast starts the
        // observer.
        Utils.setBoolean("prealtime", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(observer, shadowOf(app).nextStartedService.component)
    }

    /** What LicenseRepository stores for an accepted lifetime licence key. */
    private fun grantLifetimeLicence() {
        Utils.setBoolean("is_life_time", true)
        Utils.setBoolean("prealtime", true)
        Utils.setBoolean("pantikeylogger", true)
    }

    private fun startMain(): MainActivity {
        // setup() runs the activity through create, start, resume and visible, where the stored
        // switch state is applied.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work the activity posted during setup, so its start and stop requests are recorded
        // before they are drained.
        shadowOf(Looper.getMainLooper()).idle()
        // onCreate and onResume apply the stored switch state; with the switch off they ask for a stop.
        while (shadowOf(app).nextStoppedService != null) Unit
        return main
    }

    /**
     * Both switch tests read notification 107 from this manager's shadow.
     */
    private fun notificationManager() = app.getSystemService(NotificationManager::class.java)
}
