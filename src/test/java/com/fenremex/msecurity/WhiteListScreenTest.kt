/*
 * Robolectric tests that remove whitelist entries through the screen a user reaches from the
 * drawer. Each test first stores two paths in the `white_list` preference and marks the EULA
 * accepted. It then opens MainActivity, follows the drawer item to WhiteListEntryActivity and
 * deletes one row, the selected row or every row. After confirming the MaterialDialog it checks
 * the stored preference, the RecyclerView and sometimes the WhiteList singleton. Every click is
 * followed by idle(), because the screen's work is posted to the main looper, and confirm() only
 * works after a click that opened a dialog.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.WhiteList
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.whitelist.WhiteListEntryActivity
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
import org.robolectric.shadows.ShadowDialog

/** The file whitelist, opened from the drawer; entries live in the `white_list` preference. */
@RunWith(RobolectricTestRunner::class)
class WhiteListScreenTest {

    /**
     * A getter rather than a stored value, so each use asks Robolectric for the application of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Already in sorted order, so `paths - removed` compares equal to the sorted stored() list.
     * The base names a.pdf and b.txt differ, so a row's text matches exactly one path.
     */
    private val paths = listOf("/sdcard/Download/a.pdf", "/sdcard/Download/b.txt")

    @Before
    fun setUp() {
        // bindService for ScanService then fails and never connects, so MainActivity starts
        // without a scan service.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        // Written as a String array; stored() reads it back with the same key and type.
        Utils.setObject("white_list", paths.toTypedArray())
    }

    @After
    fun tearDown() {
        // Clears Koin's global context, which would otherwise carry over into the next test.
        stopKoin()
    }

    @Test
    fun removingOneEntryAsksFirstThenLeavesTheOther() {
        val screen = openWhiteList()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, list.childCount)
        val row = list.getChildAt(0)
        // Row order is not assumed: the path is recovered from the row's base-name text, so a row
        // reading "b.txt" picks "/sdcard/Download/b.txt".
        val removed = paths.first { it.endsWith(row.findViewById<TextView>(R.id.textFileBaseNameWhiteList).text.toString()) }

        row.findViewById<View>(R.id.imageDelete).performClick()
        idle()
        // The delete icon only asks: both entries stay stored until the positive button is
        // pressed.
        assertEquals(2, stored().size)
        confirm()

        assertEquals(paths - removed, stored())
        assertEquals(1, list.childCount)
        // The preference, the visible rows and the WhiteList singleton must all agree after the
        // removal.
        assertEquals(paths - removed, WhiteList.getInstance().toList())
    }

    @Test
    fun removingSelectedEntriesKeepsTheUnselected() {
        val screen = openWhiteList()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val row = list.getChildAt(1)
        val selected = paths.first { it.endsWith(row.findViewById<TextView>(R.id.textFileBaseNameWhiteList).text.toString()) }
        val removeSelected = screen.findViewById<View>(R.id.button_remove_selected)
        // The remove-selected button stays hidden while no row is selected.
        assertFalse(removeSelected.isShown)

        // Tapping the row itself, not its delete icon, selects it and shows the button.
        row.performClick()
        idle()
        assertTrue(removeSelected.isShown)
        removeSelected.performClick()
        idle()
        confirm()

        assertEquals(paths - selected, stored())
        assertEquals(1, list.childCount)
    }

    @Test
    fun removingAllEntriesShowsTheEmptyList() {
        val screen = openWhiteList()
        val removeAll = screen.findViewById<View>(R.id.button_remove_all)
        assertTrue(removeAll.isShown)
        removeAll.performClick()
        idle()
        confirm()

        assertEquals(emptyList<String>(), stored())
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recyclerView).childCount)
        // With no entries left, textWhiteList is shown in place of rows and remove-all is hidden.
        assertTrue(screen.findViewById<View>(R.id.textWhiteList).isShown)
        assertFalse(removeAll.isShown)
    }

    /** Starts MainActivity as the splash does, taps the drawer's whitelist item and opens the screen it starts. */
    private fun openWhiteList(): WhiteListEntryActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        idle()
        // performIdentifierAction runs the item's handler as a tap would, without opening the
        // drawer.
        main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view)
                .menu.performIdentifierAction(R.id.navigation_white_list, 0)
        // Robolectric records started activities instead of launching them. The test builds the
        // screen itself from the recorded intent, so that intent's extras reach it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WhiteListEntryActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(WhiteListEntryActivity::class.java, intent).setup().get()
        idle()
        return screen
    }

    private fun confirm() {
        // The cast fails the test if the latest dialog is not a MaterialDialog.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(dialog.isShowing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    /**
     * The !! fails the test if the preference is missing. Sorting makes the comparison ignore
     * stored order.
     */
    private fun stored(): List<String> = Utils.getObject("white_list", Array<String>::class.java)!!.toList().sorted()

    /**
     * Runs every task that is due on the main looper, including tasks posted by those tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
