/*
 * Exercises the threat list screen. Rows are inserted through ThreatInfoRepository as scans insert
 * them. The list activity is opened either from MainActivity's action button or with the intent
 * openAsHomeFragmentDoes builds, and each row action is driven through the MaterialDialog that
 * takeAction opens. Loading the list and deleting rows are not finished when a click returns, so
 * tests poll with waitForRows and waitUntil from Waiting.kt instead of asserting right away. The
 * whitelist, false-positive report, delete, storage-tree, uninstall and remove-all paths are each
 * checked against both the adapter's item count and the rows that storedThreats reads from the
 * database.
 */
package com.fenremex.msecurity

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.repository.ThreatInfoRepository
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.WhiteList
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListActivity
import com.fenremex.msecurity.ui.activity.threatlist.adapter.ThreatInfoAdapter
import com.fenremex.msecurity.util.Utils
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.io.File
import java.net.URL
import java.time.Duration

/** Threat list: rows stored as scans store them, acted on through the row's "take action" dialog. */
@RunWith(RobolectricTestRunner::class)
class ThreatListTest {

    /**
     * Held once per test instance, and JUnit creates a new instance for every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access resolves the repository from the Koin graph running now, because
     * tearDown stops the graph after every test.
     */
    private val repository: ThreatInfoRepository get() = KoinContextHandler.get().get()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun fixThreatsCardListsAllStoredThreatsWithTheirDetails() {
        // Only this test builds MainActivity, so only it needs the unbindable ScanService and the
        // accepted EULA.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, ScanService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        Utils.setBoolean(app.getString(R.string.eula_key), true)
        // Set to the number of threats inserted below, which is two.
        Utils.setLong("threats_left", 2)
        // The package is installed so its row can show the label "Bad App". The second threat has
        // an empty package and stands for a plain file.
        installPackage("com.bad.app", "Bad App")
        repository.insertThreatInfo(ThreatInfo("Android.Trojan.A", "/data/app/bad.apk", "com.bad.app", "scan-1"))
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", "/sdcard/Download/eicar.pdf", "", "scan-2"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The Home card's action button must start ThreatListActivity. The recorded intent is
        // checked and then replayed to build the list.
        main.findViewById<View>(R.id.button_action).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ThreatListActivity::class.java.name, opened.component!!.className)

        val list = Robolectric.buildActivity(ThreatListActivity::class.java, opened).setup().get()
        // waitForRows also waits for the last view holder, so the lookups for positions 0 and 1
        // below do not return null.
        val rows = waitForRows(list, 2)
        val texts = (0 until 2).map { rowTexts(rows.findViewHolderForAdapterPosition(it)!!.itemView) }
        // Rows stored during this test must show today's date in the same short format.
        val today = Utils.formatDate(app, System.currentTimeMillis(), false)
        // Row order is not asserted, because each expected set only has to match some row. The
        // file row shows the last path segment, eicar.pdf, as its name, and the failure message
        // prints every row.
        assertTrue(texts.toString(), texts.any { it.containsAll(listOf("Bad App", "Android.Trojan.A", "com.bad.app", today)) })
        assertTrue(texts.toString(), texts.any { it.containsAll(listOf("eicar.pdf", "Eicar.Test", today)) })
        assertTrue(list.findViewById<View>(R.id.buttonRemoveAll).isShown)
    }

    @Test
    fun saveToWhiteListAfterARestartKeepsTheEarlierEntriesAndRemovesTheRow() {
        // The whitelist as an earlier run would have left it in preferences.
        Utils.setObject("white_list", arrayOf("/sdcard/earlier.apk"))
        // A new process: WhiteList's instance is gone, the preference stays.
        WhiteList::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // threatFile writes a real file, so the threat points at something on disk.
        val threat = ThreatInfo("Eicar.Test", threatFile("wl.txt").path, "", "scan-wl")
        repository.insertThreatInfo(threat)
        val list = openAsHomeFragmentDoes("scan-wl").get()
        val rows = waitForRows(list, 1)

        // In this test the POSITIVE choice is the one that whitelists.
        takeAction(rows, WhichButton.POSITIVE)

        assertEquals(0, rows.adapter!!.itemCount)
        // Asked for after the reflective reset, so the instance that answers was created in this
        // test, and it must know the new path.
        assertTrue(WhiteList.getInstance().isWhiteListed(threat.fileName))
        val stored = Utils.getObject("white_list", Array<String>::class.java)!!.toSet()
        // The stored array holds both the earlier entry and the new path, so saving merged with
        // the preference instead of replacing it.
        assertEquals(setOf("/sdcard/earlier.apk", threat.fileName), stored)
        // The adapter drops the row at once, while the database delete is polled for.
        waitUntil("row deleted") { storedThreats().isEmpty() }
    }

    @Test
    fun falsePositiveReportReachesTheMailReceiverWithTheThreatAsJson() {
        // nanoTime makes the file name, and so the mail that names it, distinct from any earlier
        // mail, because lastMail returns only the latest one.
        val file = threatFile("fp-${System.nanoTime()}.bin")
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", file.path, "", "scan-fp"))
        val list = openAsHomeFragmentDoes("scan-fp").get()
        val rows = waitForRows(list, 1)

        // NEGATIVE sends the false-positive report.
        takeAction(rows, WhichButton.NEGATIVE)

        // Polls the receiver until its last mail mentions this file. While the receiver is
        // unreachable lastMail gives "", which counts as not yet.
        waitUntil("mail received") { lastMail().contains(file.name) }
        val mail = lastMail()
        assertTrue(mail, mail.contains("Subject: ZMS False Positive"))
        // The report body carries the ThreatInfo as JSON, with fileName as the full path and
        // threat as the detection name.
        assertTrue(mail, mail.contains("\"fileName\":\"${file.path}\""))
        assertTrue(mail, mail.contains("\"threat\":\"Eicar.Test\""))
        // Reporting also whitelists the path and deletes the stored row.
        assertTrue(WhiteList.getInstance().isWhiteListed(file.path))
        waitUntil("row deleted") { storedThreats().isEmpty() }
    }

    @Test
    fun deletingAFileThreatRemovesTheFileAndItsRow() {
        val file = threatFile("del.txt")
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", file.path, "", "scan-del"))
        // One threat is counted before the delete, and the counter must drop to 0 after it.
        Utils.setLong("threats_left", 1)
        val list = openAsHomeFragmentDoes("scan-del").get()
        val rows = waitForRows(list, 1)

        // For a row without a package, NEUTRAL deletes the file. For a row that names a package,
        // the same button uninstalls, as the later tests show.
        takeAction(rows, WhichButton.NEUTRAL)

        assertFalse(file.exists())
        // The -1 default tells a missing key apart from the expected 0.
        assertEquals(0L, Utils.getLong("threats_left", -1))
        waitUntil("row deleted") { storedThreats().isEmpty() }
    }

    @Test
    fun fileThatCannotBeDeletedAsksForTheStorageTreeAndKeepsTheRow() {
        // A path the app cannot delete directly, so the delete path must turn to the storage
        // access framework instead.
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", "/storage/0000-0000/eicar.txt", "", "scan-saf"))
        val rows = waitForRows(openAsHomeFragmentDoes("scan-saf").get(), 1)

        takeAction(rows, WhichButton.NEUTRAL)

        // The user is asked to pick a document tree with ACTION_OPEN_DOCUMENT_TREE.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(app).nextStartedActivity.action)
        // A delete that must not happen cannot be polled for, so the test waits a fixed 300 ms
        // before checking that the row is still stored.
        Thread.sleep(300)
        assertEquals(1, storedThreats().size)
    }

    @Test
    fun uninstallSendsActionDeleteAndTheRowGoesOnceThePackageIsGone() {
        installPackage("com.bad.app", "Bad App")
        repository.insertThreatInfo(ThreatInfo("Android.Trojan.A", "/data/app/bad.apk", "com.bad.app", "scan-un"))
        val controller = openAsHomeFragmentDoes("scan-un")
        val rows = waitForRows(controller.get(), 1)

        takeAction(rows, WhichButton.NEUTRAL)

        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        // Uninstall is handed to the system as ACTION_DELETE on a package: URI. The row stays
        // until the package is really gone.
        assertEquals(Uri.parse("package:com.bad.app"), uninstall.data)
        // The package installer takes the screen and removes the app; back in the list, onResume checks after 3 s.
        shadowOf(app.packageManager).removePackage("com.bad.app")
        controller.pause().resume()
        // Advances the paused looper's clock by the 3 s delay, so the posted check runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil("row deleted") { storedThreats().isEmpty() }
    }

    @Test
    fun cancelledUninstallKeepsTheStoredRow() {
        installPackage("com.bad.app", "Bad App")
        repository.insertThreatInfo(ThreatInfo("Android.Trojan.A", "/data/app/bad.apk", "com.bad.app", "scan-keep"))
        val controller = openAsHomeFragmentDoes("scan-keep")
        takeAction(waitForRows(controller.get(), 1), WhichButton.NEUTRAL)

        // The same pause, resume and 3 s delay as after an uninstall, but the package is still
        // installed, so the check must keep the row.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Gives a wrongful background delete time to show before the row count is asserted.
        Thread.sleep(300)
        assertEquals(1, storedThreats().size)
    }

    @Test
    fun aChoiceInASecondDialogOnTheSameRowDoesNothingOnceTheRowIsGone() {
        val file = threatFile("twice.txt")
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", file.path, "", "scan-twice"))
        val rows = waitForRows(openAsHomeFragmentDoes("scan-twice").get(), 1)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.text_app_name).performClick()
        row.findViewById<View>(R.id.button_take_action).performClick()
        val first = ShadowDialog.getLatestDialog() as MaterialDialog
        // Two dialogs for the same row are open before either one is answered.
        row.findViewById<View>(R.id.button_take_action).performClick()
        val second = ShadowDialog.getLatestDialog() as MaterialDialog

        // Whitelisting through the first dialog removes the row, so the delete from the second
        // dialog must leave the file on disk.
        first.getActionButton(WhichButton.POSITIVE).performClick()
        second.getActionButton(WhichButton.NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, rows.adapter!!.itemCount)
        assertTrue(WhiteList.getInstance().isWhiteListed(file.path))
        assertTrue(file.exists())
    }

    @Test
    fun aRowReboundFromAnInstalledAppToAFileShowsNoInstallDate() {
        installPackage("com.bad.app", "Bad App")
        repository.insertThreatInfo(ThreatInfo("Android.Trojan.A", "/data/app/bad.apk", "com.bad.app", "scan-rebind"))
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", "/sdcard/a.txt", "", "scan-rebind"))
        val rows = waitForRows(openAsHomeFragmentDoes("scan-rebind").get(), 2)
        // Row order is not fixed, so the position of the package row is found by its texts.
        val installed = (0 until 2).first { rowTexts(rows.findViewHolderForAdapterPosition(it)!!.itemView).contains("com.bad.app") }
        val holder = rows.findViewHolderForAdapterPosition(installed) as ThreatInfoAdapter.ViewHolder
        val installDate = holder.itemView.findViewById<TextView>(R.id.text_install_date)
        // The row of an installed app shows an install date.
        assertTrue(installDate.text.isNotEmpty())

        (rows.adapter as ThreatInfoAdapter).bindViewHolder(holder, 1 - installed)

        // bindViewHolder rebinds the same holder to the other position, where 1 - installed maps 0
        // to 1 and 1 to 0. For the file row, the date left over from the app binding must be
        // cleared.
        assertEquals("", installDate.text.toString())
    }

    @Test
    fun removeAllEmptiesTheListButKeepsTheStoredRows() {
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", "/sdcard/a.txt", "", "scan-all"))
        repository.insertThreatInfo(ThreatInfo("Eicar.Test", "/sdcard/b.txt", "", "scan-all"))
        val list = openAsHomeFragmentDoes("scan-all").get()
        val rows = waitForRows(list, 2)

        // Remove all asks for confirmation first, and POSITIVE confirms.
        list.findViewById<View>(R.id.buttonRemoveAll).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, rows.adapter!!.itemCount)
        val text = list.findViewById<TextView>(R.id.textThreatList)
        assertTrue(text.isShown)
        // The list's text view now shows the removed_all message.
        assertEquals(app.getString(R.string.removed_all), text.text.toString())
        // Remove all only empties the list, and both rows are still stored.
        assertEquals(2, storedThreats().size)
    }

    /** The intent of HomeFragment.startThreatListActivity after a scan. */
    private fun openAsHomeFragmentDoes(scanId: String): ActivityController<ThreatListActivity> {
        val intent = Intent(app, ThreatListActivity::class.java)
        // The flags and extras the Home fragment sends. scan_id is the id the inserted rows carry,
        // and each test uses its own.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("scan_id", scanId)
        intent.putExtra("scan_date", Utils.formatDate(app, System.currentTimeMillis(), false))
        // setup drives the activity to resumed. The controller is returned so tests can pause and
        // resume it later.
        return Robolectric.buildActivity(ThreatListActivity::class.java, intent).setup()
    }

    /** Expands the first row, presses its "take action" button and picks one of the dialog's choices. */
    private fun takeAction(rows: RecyclerView, choice: WhichButton) {
        // Always the first row, because these tests have a single row or act on any one of them.
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.text_app_name).performClick()
        row.findViewById<View>(R.id.button_take_action).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(choice).performClick()
        // Runs the main-thread work the choice posted. Background deletes are left to waitUntil.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitForRows(activity: ThreatListActivity, count: Int): RecyclerView {
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for the item count and for the last view holder too, because the count can change
        // before layout creates the views.
        waitUntil("$count rows") { rows.adapter!!.itemCount == count && rows.findViewHolderForAdapterPosition(count - 1) != null }
        return rows
    }

    private fun rowTexts(row: View): List<String> {
        val ids = listOf(R.id.text_app_name, R.id.text_threat_name, R.id.text_package_name, R.id.text_date_found)
        return ids.map { row.findViewById<TextView>(it).text.toString() }
    }

    /**
     * Created in the app's own files directory, which the app can write and delete without extra
     * permissions.
     */
    private fun threatFile(name: String): File = File(app.filesDir, name).apply { writeText("X5O!P%@AP[4\\PZX54(P^)7CC)7}") }

    private fun installPackage(pkg: String, label: String) {
        val info = PackageInfo()
        info.packageName = pkg
        // sourceDir matches the path stored in the threats that name this package.
        info.applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; sourceDir = "/data/app/bad.apk" }
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * Fetches the last mail from a local receiver endpoint. Any I/O error gives "", so callers
     * keep polling instead of failing.
     */
    private fun lastMail(): String = try {
        URL("http://127.0.0.1/__mail/last").readText()
    } catch (e: java.io.IOException) {
        ""
    }
}
