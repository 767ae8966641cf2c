/*
 * Exercises MainActivity as the splash starts it: EULA dialogs, bottom tabs, the Log and Info
 * tabs, recreation, a local broadcast and the day/night theme. Every test builds the activity with
 * an ActivityController and drains the main looper before asserting, because dialogs, fragment
 * commits and list updates land on that looper. Dialogs are found through ShadowDialog and their
 * buttons are pressed directly. Data is injected through the LogRepository in the app's Koin
 * graph, and tearDown stops Koin so each test's fresh application can start its own graph.
 */
package com.fenremex.msecurity

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.fenremex.msecurity.common.switchdaynight.DayNightSwitch
import com.fenremex.msecurity.model.Log
import com.fenremex.msecurity.repository.LogRepository
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.ui.fragment.home.HomeFragment
import com.fenremex.msecurity.ui.fragment.info.InfoFragment
import com.fenremex.msecurity.ui.fragment.log.LogFragment
import com.fenremex.msecurity.util.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen as the splash starts it (EULA, tabs, Log and Info tabs, day/night). */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // As on a device: HomeFragment's bind without BIND_AUTO_CREATE connects nothing while no scan runs.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun eulaShowsOnFirstStartAndAcceptIsRemembered() {
        // With no EULA flag stored, the first start shows the agreement as the latest dialog.
        val first = startMain()
        val eula = latestDialog()
        assertEquals(app.getString(R.string.eula_text), messageOf(eula))
        eula.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertFalse(eula.isShowing)
        assertTrue(Utils.getBoolean(app.getString(R.string.eula_key), false))
        // The first activity is torn down so the second start is the only one alive.
        first.pause().stop().destroy()

        // The dialog count must be the same before and after the second start, so an accepted EULA
        // shows no new dialog of any kind.
        val shown = ShadowDialog.getShownDialogs().size
        startMain()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun eulaDeclineAsksAgainAndCloseLeavesTheApp() {
        val main = startMain().get()
        // Decline path: declining the EULA opens a warning. The warning's positive button reopens
        // the EULA as a new dialog, and declining again then choosing close finishes the activity.
        latestDialog().getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        val sure = latestDialog()
        assertEquals(app.getString(R.string.eula_warning), messageOf(sure))

        sure.getActionButton(WhichButton.POSITIVE).performClick() // read again
        idle()
        val again = latestDialog()
        // assertNotSame proves a new dialog was built rather than the old one shown again.
        assertNotSame(sure, again)
        assertEquals(app.getString(R.string.eula_text), messageOf(again))

        again.getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        latestDialog().getActionButton(WhichButton.NEGATIVE).performClick() // close app
        idle()
        assertTrue(main.isFinishing)
        // Leaving through close never stores acceptance, so the next start would show the EULA
        // again.
        assertFalse(Utils.getBoolean(app.getString(R.string.eula_key), false))
    }

    @Test
    fun bottomNavigationSwitchesTheThreeTabs() {
        val main = startAccepted()
        assertTrue(shownFragment(main) is HomeFragment)
        // Setting selectedItemId fires the same selection listener a tap would.
        main.bottomNavView.selectedItemId = R.id.navigation_log
        // Each switch is a fragment transaction, so the looper is drained before the container is
        // checked.
        idle()
        assertTrue(shownFragment(main) is LogFragment)
        main.bottomNavView.selectedItemId = R.id.navigation_info
        idle()
        assertTrue(shownFragment(main) is InfoFragment)
        main.bottomNavView.selectedItemId = R.id.navigation_home
        idle()
        assertTrue(shownFragment(main) is HomeFragment)
    }

    @Test
    fun logTabShowsFinishedScansWithDateHeader() {
        val main = startAccepted()
        // Takes the repository from the app's Koin graph, so rows written here reach the same
        // store the Log tab observes.
        val repository = KoinContextHandler.get().get<LogRepository>()
        val now = System.currentTimeMillis()
        // Two scans on the same day are expected as one date header plus two scan rows, three
        // children in all, which the wait below demands exactly.
        repository.insertLog(Log(now - 1000, 0, 2))
        repository.insertLog(Log(now, 4, 0))
        main.bottomNavView.selectedItemId = R.id.navigation_log

        val recycler = waitFor("three log rows") { main.findViewById<RecyclerView>(R.id.recyclerView)?.takeIf { it.childCount == 3 } }
        val texts = textsOf(recycler)
        assertTrue(texts.toString(), texts.contains(Utils.formatDateForLog(app, now)))
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.fast_scan)))
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.folder_scan)))
        // With rows present, the empty-state text must be hidden.
        assertFalse(main.findViewById<View>(R.id.textLog).isShown)
    }

    @Test
    fun logTabWithoutScansShowsItsEmptyState() {
        val main = startAccepted()
        main.bottomNavView.selectedItemId = R.id.navigation_log
        val empty = waitFor("empty log text") { main.findViewById<View>(R.id.textLog)?.takeIf { it.isShown } }
        assertEquals(0, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertTrue(empty.isShown)
    }

    @Test
    fun infoTabForUnlicensedUserShowsPurchaseOptions() {
        val main = startAccepted()
        main.bottomNavView.selectedItemId = R.id.navigation_info
        idle()
        val info = shownFragment(main) as InfoFragment
        val root = info.requireView()
        // Without a licence key or subscription, the try-premium block shows and the premium info
        // block stays hidden.
        assertTrue(root.findViewById<View>(R.id.try_premium_layout).isShown)
        assertFalse(root.findViewById<View>(R.id.layout_premium_info).isShown)
        val pager = root.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager)
        // The pager must hold exactly the page count set in resources.
        assertEquals(app.resources.getInteger(R.integer.view_pager_page_count), pager.adapter!!.count)

        root.findViewById<View>(R.id.button_go_premium_now).performClick()
        assertEquals(PremiumActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun infoTabTapOnAPremiumPageBeforePricesArriveDoesNothing() {
        val main = startAccepted()
        main.bottomNavView.selectedItemId = R.id.navigation_info
        idle()
        val pager = main.findViewById<View>(R.id.view_pager)
        val now = SystemClock.uptimeMillis()
        // A synthetic tap: DOWN then UP at the same point 50 ms apart, close enough in time and
        // place to count as a tap.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // One second of looper time lets any delayed click handling run before the test checks
        // that nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(shownFragment(main) is InfoFragment)
        // The tap must neither start PremiumActivity nor leave the Info tab.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun recreatingTheMainScreenWithTheInfoTabOpenKeepsItsPremiumPages() {
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        val controller = startMain()
        controller.get().bottomNavView.selectedItemId = R.id.navigation_info
        idle()

        // recreate builds a new activity from saved state, as on a configuration change, and the
        // Info tab is selected again afterwards.
        controller.recreate()
        idle()
        controller.get().bottomNavView.selectedItemId = R.id.navigation_info
        idle()

        val page = controller.get().findViewById<View>(R.id.view_pager)
        // Finding a premium page text in the pager shows its pages exist again after recreation.
        assertTrue(textsOf(page).toString(), textsOf(page).contains(app.getString(R.string.premium_realtime_protection)))
    }

    @Test
    fun onlyTheRecreatedMainScreenAnswersTheAccessibilityDialogBroadcast() {
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        val controller = startMain()
        // The instance from before recreation is kept to check that it gets no dialog.
        val destroyed = controller.get()
        controller.recreate()
        idle()

        // sendBroadcastSync delivers on this thread before returning, so only receivers registered
        // at that moment answer.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent(app.packageName + ".display_accessibility_dialog_intent")
            .putExtra(app.packageName + ".display_accessibility_dialog", true))
        idle()

        // Each shown dialog is mapped to its window context, the activity that opened it.
        val owners = ShadowDialog.getShownDialogs().map { (it as MaterialDialog).windowContext }
        assertTrue(owners.contains(controller.get()))
        assertFalse(owners.contains(destroyed))
    }

    @Test
    fun leavingTheLogTabStopsItsObservingOfTheLogList() {
        val main = startAccepted()
        // hasObservers reports whether anything still observes logList; here that is the Log tab.
        val logList = KoinContextHandler.get().get<LogRepository>().logList
        main.bottomNavView.selectedItemId = R.id.navigation_log
        idle()
        assertTrue(logList.hasObservers())

        main.bottomNavView.selectedItemId = R.id.navigation_home
        idle()

        assertFalse(logList.hasObservers())
    }

    @Test
    fun dayNightSwitchStoresTheThemeAndRecolours() {
        val main = startAccepted()
        val switch = main.findViewById<DayNightSwitch>(R.id.switchChangeTheme)
        // The first click turns night on: getAppTheme becomes true and the drawer background turns
        // dark gray.
        switch.performClick()
        idle()
        assertTrue(Utils.getAppTheme())
        val navView = main.findViewById<View>(R.id.nav_view)
        // The drawer background is read as a ColorDrawable, so any other drawable type would fail
        // the cast.
        assertEquals(app.getColor(R.color.gray_dark_3), (navView.background as android.graphics.drawable.ColorDrawable).color)
        switch.performClick()
        idle()
        assertFalse(Utils.getAppTheme())
    }

    @Test
    fun systemDarkModeRecoloursTheOpenMainScreen() {
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        val controller = startMain()
        val main = controller.get()
        val night = Configuration(app.resources.configuration)
        // A night uiMode on a copy of the current configuration, with everything else unchanged.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL

        // configurationChange delivers the change to the running activity, and assertSame then
        // proves the activity handled it without being recreated.
        controller.configurationChange(night)
        idle()

        assertSame(main, controller.get())
        assertTrue(Utils.getAppTheme())
        // Both the stored theme and the switch follow the system night mode.
        assertTrue(main.findViewById<DayNightSwitch>(R.id.switchChangeTheme).isNight)
    }

    // --- helpers ---

    private fun startMain(): ActivityController<MainActivity> {
        // setup runs create, start, postCreate, resume and visible in that order.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        idle()
        return controller
    }

    private fun startAccepted(): MainActivity {
        // Stores EULA acceptance before the start so no agreement dialog covers the screen.
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        return startMain().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog(): MaterialDialog {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // The latest dialog must be a MaterialDialog that is still showing; a dismissed or other
        // dialog fails here.
        assertTrue(dialog is MaterialDialog && dialog.isShowing)
        return dialog as MaterialDialog
    }

    private fun messageOf(dialog: MaterialDialog): String =
            dialog.view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

    private fun shownFragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Collects texts depth-first from a view tree, with TextViews as leaves; other leaf views give
     * nothing.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}
