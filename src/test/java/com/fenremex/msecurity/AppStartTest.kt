/*
 * Follows a cold start from end to end. The launcher intent must name SplashActivity, the splash
 * must start MainActivity, and MainActivity must show HomeFragment in its container. Each started
 * activity is built by hand from the recorded intent, because Robolectric only records starts.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import android.os.Looper
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.splash.SplashActivity
import com.fenremex.msecurity.ui.fragment.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun launcherStartsSplashWhichHandsOnToMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Confirms the manifest's application class is the one Robolectric created, so its
        // start-up code has run.
        assertTrue(app is App)
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertNotNull(splash.findViewById(R.id.image_fenremex_logo))
        // nextStartedActivity gives null until a start is recorded, hence the wait.
        val next = waitFor("an activity start") { shadowOf(app).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs queued main-looper work, such as a pending fragment commit, before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is HomeFragment)
        // isShown also requires every ancestor to be visible, so this checks the fragment is
        // really on screen, not just attached.
        assertTrue(fragment!!.requireView().isShown)
    }
}
