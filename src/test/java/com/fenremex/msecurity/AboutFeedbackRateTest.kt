/*
 * Robolectric tests that open MainActivity, drive the navigation drawer and the rate dialog, and
 * inspect the intents and preferences these leave. setUp marks the EULA accepted and makes the
 * scan service unbindable. tearDown stops Koin so the next test's application can start it again.
 * Started activities are read from the application shadow in order, one per nextStartedActivity
 * call.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.ui.activity.about.AboutActivity
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.dialog.feedback.FeedbackDialog
import com.fenremex.msecurity.ui.dialog.rate.RateDialog
import com.fenremex.msecurity.util.Utils
import com.google.android.material.navigation.NavigationView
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
import org.robolectric.shadows.ShadowDialog

/** About, feedback and the rate dialog, reached from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AboutFeedbackRateTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Accepting the EULA beforehand keeps its dialog from being the latest dialog the tests
        // fetch.
        Utils.setBoolean(app.getString(R.string.eula_key), true)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun aboutPersonalHelpMailsTheEngineDatabaseVersion() {
        val main = startMain()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_about_us, 0)
        // The drawer item starts AboutActivity, which is then built by hand because Robolectric
        // records starts without launching them.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()

        about.findViewById<View>(R.id.button_personal_help).performClick()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The engine stand-in reads "version N" from its database (1 in the shipped zms.db, 2 after the stub server's update).
        val version = AvEngine.getInstance().databaseVersion
        assertTrue(version >= 1)
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Database Version: $version"))
    }

    @Test
    fun feedbackFromDrawerSendsTheMessageByMail() {
        val main = startMain()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.navigation_feedback, 0)
        // The feedback item shows a dialog rather than an activity, so it is fetched from
        // ShadowDialog.
        val dialog = ShadowDialog.getLatestDialog() as FeedbackDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.editTextFeedback).setText("scan is fast")
        dialog.findViewById<View>(R.id.button_send).performClick()

        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Only the part before any query is compared, so subject or body parameters in the mailto
        // URI do not affect the check.
        assertEquals("support@mail.example", mail.data!!.schemeSpecificPart.substringBefore('?'))
        assertEquals("scan is fast", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rateDialogShowsOnTheThirdStartAndNotAfterNever() {
        // Preferences persist across starts within one test, so each MainActivity start counts as
        // a session and the dialog appears on the third.
        startMain()
        startMain()
        assertEquals(0, rateDialogs())
        startMain()
        assertEquals(1, rateDialogs())

        (ShadowDialog.getLatestDialog() as RateDialog).findViewById<View>(R.id.text_rate_never).performClick()
        // After "never" stores this flag, three more starts add no dialog, keeping the count at 1.
        assertTrue(Utils.getBoolean("rate_dialog_never", false))
        repeat(3) { startMain() }
        assertEquals(1, rateDialogs())
    }

    @Test
    fun fiveStarsOpenTheStorePage() {
        // Presetting the session count lets a single start show the dialog.
        Utils.setInt("session_count", 3)
        startMain()
        val dialog = ShadowDialog.getLatestDialog() as RateDialog
        // Setting the rating fires the bar's listener directly, without a tap, and five stars lead
        // to the store.
        dialog.findViewById<RatingBar>(R.id.rating_bar).rating = 5f

        val store = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=${app.packageName}", store.data.toString())
        assertTrue(Utils.getBoolean("rate_dialog_never", false))
    }

    /** Starts MainActivity as the splash does. */
    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Runs queued main-looper work so fragments and dialogs are in place before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * Counts every RateDialog shown during the test, dismissed ones included, since ShadowDialog
     * keeps them all.
     */
    private fun rateDialogs() = ShadowDialog.getShownDialogs().count { it is RateDialog }
}
