/*
 * Exercises ScanService through the Home tab and directly. Tests place marker files or packages,
 * then start a scan either by choosing a type in HomeFragment's spinner and tapping scan, or by
 * building the service with a folder-scan intent. They then check the Home tab's counters, the
 * stored ThreatInfo and log rows, the ThreatListActivity launch and the completion notification.
 * Robolectric only records service starts, so runScanFor and runFolderScan build the service from
 * the recorded intent and take its ScanBinder; for the Home tab they also hand that binder to the
 * pending connections. Several tests hold the binder's monitor to pin a scan thread while they
 * stop, restart or destroy the service. They then watch thread stack traces until the
 * ScanService$ThreadProcedure threads end.
 */
package com.fenremex.msecurity

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.repository.ConnectionRepository
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.WhiteList
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListActivity
import com.fenremex.msecurity.ui.fragment.home.HomeFragment
import com.fenremex.msecurity.util.Utils
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/**
 * Fast, full and folder scans as the Home tab starts them, through the real ScanService, the
 * engine stand-in (markers: src/main/assets/zms.db) and the stub server's cloud look-up
 * (stubs/server/data/bad_md5.txt).
 */
@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {

    /**
     * A fresh application per test; the external storage folder and files folder the tests write
     * into belong to it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The component that start, stop and bind records are compared against, and that is handed to
     * onServiceConnected.
     */
    private val scanComponent = ComponentName(app, ScanService::class.java)
    /**
     * Null until a helper or test builds the service, so tearDown destroys only a service that
     * exists. The destroy test destroys its own service and never sets this.
     */
    private var service: ServiceController<ScanService>? = null

    @Before
    fun setUp() {
        // As on a device: the Home tab's bind without BIND_AUTO_CREATE connects nothing while no
        // scan runs; the test connects it once it has created the service.
        shadowOf(app).declareComponentUnbindable(scanComponent)
        // With false, unbindService does not call the connection's onServiceDisconnected, just as
        // on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // All of this host's temporary folders are on one volume, so the app's climb from its
        // external files folder to the volume's root would reach "/". Without app-specific
        // external folders the app takes Environment.getExternalStorageDirectory(), the test's own.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
        // Installed apps carry signing certificates on a device.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(byteArrayOf(7, 7, 7)))
    }

    @After
    fun tearDown() {
        service?.destroy()
        // Stops the global Koin context that this test's application started.
        stopKoin()
    }

    @Test
    fun fastScanFromHomeReportsInstalledAppWithSignatureAndOpensThreatList() {
        // The returned APK file's path is what the stored threat must name as its fileName.
        val apk = install("com.example.marked", marker("FILE"))
        val home = startHome()

        // Popup item 0 starts scan type 0, the fast scan.
        val scan = tapScan(home, 0)
        assertEquals(0, scan.getIntExtra("scan_type", -1))
        runScanFor(home, scan)

        // The Home tab shows one threat found and the at-risk text once the result card appears.
        assertEquals("1", home.text(R.id.text_threats_found_right))
        assertEquals("Your device is at risk", home.text(R.id.text_scan_left))
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(ThreatListActivity::class.java.name, shown.component!!.className)
        // The scan_id passed to the threat list ties the list to the stored ThreatInfo rows of
        // this scan.
        val scanId = shown.getStringExtra("scan_id")!!
        assertEquals(listOf(ThreatInfo("Test.File.Marker", apk.path, "com.example.marked", scanId)), threats())
        // One log row, with scan type 0 and one threat.
        assertLogRow(0, 1)
        // generateSequence drains the recorded stops until none is left; any of them must target
        // ScanService.
        assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component == scanComponent })
        // Notification 102 carries the scan-completed text once the scan ends.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(102)
        assertEquals(app.getString(R.string.notif_scan_completed), notification.extras.getString("android.text"))
    }

    @Test
    fun fullScanFromHomeFindsFileOnStorageRoot() {
        // Because setUp made the storage state unknown, this is the test's own folder, and the
        // full scan climbs to it.
        val root = Environment.getExternalStorageDirectory()
        val file = File(root, "Download/found.bin").apply { parentFile!!.mkdirs(); writeText(marker("FILE")) }
        val home = startHome()

        // The first tap asks for the storage permissions; the grant comes back through MainActivity.
        tapScan(home, 1)
        // The first tap only asks for the two storage permissions, through the hosting activity,
        // and starts no service.
        val request = shadowOf(home.requireActivity()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The grant is recorded before the result is delivered, so any permission check the app
        // makes afterwards passes. The two zeros are PERMISSION_GRANTED for both permissions.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        home.requireActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        // Delivering the result to MainActivity is what starts the full scan.
        val scan = shadowOf(app).nextStartedService
        assertEquals(1, scan.getIntExtra("scan_type", -1))
        runScanFor(home, scan)

        val stored = threats()
        // Only the file under Download is reported, with its path as fileName.
        assertEquals(listOf("Test.File.Marker" to file.path), stored.map { it.threat to it.fileName })
        assertEquals(shadowOf(app).nextStartedActivity.getStringExtra("scan_id"), stored[0].scanId)
        // One log row, with scan type 1 and one threat.
        assertLogRow(1, 1)
    }

    @Test
    fun folderScanFromHomeScansOnlyTheChosenFolder() {
        val root = Environment.getExternalStorageDirectory()
        // A marker file outside the chosen folder, which a folder scan must not report.
        File(root, "outside.bin").writeText(marker("FILE"))
        val chosen = File(root, "chosen").apply { mkdirs() }
        val inside = File(chosen, "inside.bin").apply { writeText(marker("FILE")) }
        // The permissions are granted up front, so the tap opens the folder chooser instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = startHome()

        // Popup item 2 starts scan type 4, the folder scan, as the assertion on the started intent
        // shows.
        tapScan(home, 2)
        // One storage root: the folder chooser opens on it; the user opens "chosen" and confirms.
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = chooser.findViewById<RecyclerView>(com.afollestad.materialdialogs.files.R.id.list)
        // The chooser fills its list in the background, so the row named chosen is waited for
        // before it is clicked.
        waitFor("folder list") {
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(com.afollestad.materialdialogs.files.R.id.name).text == "chosen" }
        }.performClick()
        val title = chooser.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title)
        // The title changes to the folder's name once the chooser has opened it; confirming before
        // then would pick the root.
        waitFor("chosen folder opened") { title.takeIf { it.text == "chosen" } }
        chooser.getActionButton(WhichButton.POSITIVE).performClick()
        val scan = shadowOf(app).nextStartedService
        assertEquals(4, scan.getIntExtra("scan_type", -1))
        // Both paths are compared in canonical form, so different spellings of the same folder
        // match.
        assertEquals(chosen.canonicalPath, File(scan.getStringExtra("scan_folder_path")!!).canonicalPath)
        runScanFor(home, scan)

        // One file scanned: inside.bin is the only file in the chosen folder.
        assertEquals("1", home.text(R.id.text_files_scanned_right))
        val stored = threats()
        assertEquals(listOf(inside.canonicalPath), stored.map { File(it.fileName).canonicalPath })
        assertEquals(shadowOf(app).nextStartedActivity.getStringExtra("scan_id"), stored[0].scanId)
        // One log row, with scan type 4 and one threat.
        assertLogRow(4, 1)
    }

    @Test
    fun stopButtonEndsScanAndServiceWithoutResultCard() {
        val home = startHome()
        val scan = tapScan(home, 0)
        val controller = Robolectric.buildService(ScanService::class.java, scan).create()
        service = controller
        // Calling onBind directly yields the binder that the test locks and hands to the Home
        // tab's connections.
        val binder = controller.get().onBind(scan) as ScanService.ScanBinder
        // passResult takes the binder's lock: holding it keeps the scan at its first result.
        synchronized(binder) {
            controller.startCommand(0, 1)
            // distinct() keeps a connection recorded more than once from being told twice about
            // the service.
            shadowOf(app).boundServiceConnections.distinct().forEach { it.onServiceConnected(scanComponent, binder) }
            idle()
            // Tapping scan while a scan runs asks for confirmation; confirming stops the scan.
            // Both happen while the lock is held, so the scan cannot finish first.
            home.find(R.id.image_scan).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        }

        // Waiting starts only after the lock is released, so the blocked scan thread can go on,
        // see the stop and end.
        waitFor("service stopped") { generateSequence { shadowOf(app).nextStoppedService }.firstOrNull { it.component == scanComponent } }
        // Back on the main screen, with the scan button and no result.
        assertTrue(home.find(R.id.text_scan).isShown)
        assertFalse(home.find(R.id.button_stop_scan).isShown)
        assertFalse(home.find(R.id.linear_scan_result_info).isShown)
        // A stopped scan writes no log row.
        assertEquals(emptyList<com.fenremex.msecurity.model.Log>(), storedLogs())
    }

    @Test
    fun aSecondStartStopsTheEarlierScanThread() {
        val folder = File(app.filesDir, "scan").apply { mkdirs() }
        File(folder, "a.bin").writeText(marker("FILE"))
        File(folder, "b.bin").writeText(marker("FILE"))
        // A folder scan, type 4, over two marker files, so the first thread blocks at its first
        // file and has work left.
        val intent = Intent(app, ScanService::class.java).putExtra("scan_type", 4).putExtra("scan_folder_path", folder.absolutePath)
        val controller = Robolectric.buildService(ScanService::class.java, intent).create()
        service = controller
        // Calling onBind directly yields the binder whose monitor the scan threads need.
        val binder = controller.get().onBind(intent) as ScanService.ScanBinder
        // passResult takes the binder's lock: holding it keeps the first scan at its first file.
        synchronized(binder) {
            controller.startCommand(0, 1)
            // The pause gives the first thread time to reach passResult and block on the lock
            // before the second start.
            Thread.sleep(300)
            controller.startCommand(0, 2)
        }

        // The test treats status 3 as the completed scan; only the second thread can reach it.
        waitFor("completed scan") { binder.takeIf { it.scanStatus == 3 } }
        waitUntil("scan threads ended") { scanThreads().isEmpty() }
        // The extra pause lets a late write from the first thread show up. Exactly one log row
        // means the first thread ended without recording a scan.
        Thread.sleep(300)
        assertEquals(1, storedLogs().size)
    }

    @Test
    fun aScanThreadStillAtWorkWhenTheServiceIsDestroyedPostsNoNotification() {
        val folder = File(app.filesDir, "scan").apply { mkdirs() }
        File(folder, "a.bin").writeText(marker("FILE"))
        val intent = Intent(app, ScanService::class.java).putExtra("scan_type", 4).putExtra("scan_folder_path", folder.absolutePath)
        val controller = Robolectric.buildService(ScanService::class.java, intent).create()
        // The binder is needed only as the lock that pins the scan thread.
        val binder = controller.get().onBind(intent) as ScanService.ScanBinder
        synchronized(binder) {
            controller.startCommand(0, 1)
            Thread.sleep(300)
            // The service is destroyed while its scan thread is still blocked inside passResult.
            controller.destroy()
        }

        // Once the lock is released, the thread resumes and ends; it must not post notification
        // 102 afterwards.
        waitUntil("scan thread ended") { scanThreads().isEmpty() }
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(102))
    }

    @Test
    fun whitelistedFileIsSkipped() {
        val folder = File(app.filesDir, "scan").apply { mkdirs() }
        val kept = File(folder, "kept.bin").apply { writeText(marker("FILE")) }
        val allowed = File(folder, "allowed.bin").apply { writeText(marker("FILE")) }
        // The stored whitelist is loaded first, so adding the path works on the current list.
        WhiteList.getInstance().apply { loadFromFile(); addToWhiteList(allowed.absolutePath) }

        val binder = runFolderScan(folder)

        // Two marker files, one whitelisted: one threat counted and only kept.bin stored.
        assertEquals(1L, binder.threatsFound)
        assertEquals(listOf(kept.absolutePath), threats().map { it.fileName })
    }

    @Test
    fun cloudLookupTurnsLocallyCleanFileIntoThreat() {
        // Wi-Fi lets the cloud look-up run, as the last test shows.
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        val folder = File(app.filesDir, "scan").apply { mkdirs() }
        // The MD5 of exactly these bytes is listed in the stub server's bad_md5.txt.
        val file = File(folder, "cloud.bin").apply { writeText("MSECURITY-CLOUD-TEST") }

        val binder = runFolderScan(folder)

        assertEquals(1L, binder.threatsFound)
        // A plain file stores an empty package name, and the scanId is the binder's.
        assertEquals(listOf(ThreatInfo("Test.Cloud.Marker", file.absolutePath, "", binder.scanId)), threats())
    }

    @Test
    fun cellularAllowsCloudLookupOnlyWithMobileUpdates() {
        // The cases below: cellular with mobile updates off gives false; cellular with them on
        // gives true; Wi-Fi with them off gives true.
        val connection = ConnectionRepository(app)
        setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        Utils.setBoolean("mobile_updates", false)
        assertFalse(connection.canConnect())
        Utils.setBoolean("mobile_updates", true)
        assertTrue(connection.canConnect())
        setNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        Utils.setBoolean("mobile_updates", false)
        assertTrue(connection.canConnect())
    }

    // --- helpers ---

    /** The marker text in two parts, so that no source or class file carries it whole. */
    private fun marker(kind: String) = "MSECURITY-TEST-SIGNATURE-" + kind

    /** Installs a package whose APK file holds [apkText]; returns that file. */
    private fun install(pkg: String, apkText: String): File {
        // The APK's content decides the result; sourceDir points the scan at this file.
        val apk = File(app.filesDir, "$pkg.apk").apply { writeText(apkText) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
            // These signer bytes hold no marker, so only the APK text can make the package a
            // threat.
            signatures = arrayOf(Signature(byteArrayOf(1, 2, 3)))
        })
        return apk
    }

    private fun startHome(): HomeFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // After setup, the container holds HomeFragment, the Home tab the scans start from.
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment
    }

    /** Picks the scan type in the Home tab's spinner, taps the scan button; returns the started service's intent. */
    private fun tapScan(home: HomeFragment, index: Int): Intent {
        home.find(R.id.spinner_scan).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The menu item's click listener is called directly with the chosen index.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
        home.find(R.id.image_scan).performClick()
        idle()
        // An empty intent is returned when no service starts, as with a permission request;
        // callers that expect a scan then fail at their assertions.
        return shadowOf(app).nextStartedService ?: Intent()
    }

    /**
     * Creates and starts ScanService with the intent HomeFragment sent, connects the Home tab's
     * pending binding as Android does once the service exists, and runs until the result card shows.
     */
    private fun runScanFor(home: HomeFragment, intent: Intent) {
        // The intent must target ScanService, not merely be the empty fallback from tapScan.
        assertEquals(scanComponent, intent.component)
        // Flags 0 and startId 1; onStartCommand is what starts the scan thread.
        val controller = Robolectric.buildService(ScanService::class.java, intent).create().startCommand(0, 1)
        service = controller
        val binder = controller.get().onBind(intent)!!
        // setUp made the component unbindable, so the Home tab never gets the binder unless it is
        // handed over here.
        shadowOf(app).boundServiceConnections.distinct().forEach { it.onServiceConnected(scanComponent, binder) }
        // The result card showing marks the end of the scan as the Home tab sees it.
        waitFor("result card") { home.find(R.id.linear_scan_result_info).takeIf { it.isShown } }
    }

    /** Runs a folder scan in ScanService as startFolderScan starts it; returns its binder once completed. */
    private fun runFolderScan(folder: File): ScanService.ScanBinder {
        val intent = Intent(app, ScanService::class.java).putExtra("scan_type", 4).putExtra("scan_folder_path", folder.absolutePath)
        val controller = Robolectric.buildService(ScanService::class.java, intent).create().startCommand(0, 1)
        service = controller
        val binder = controller.get().onBind(intent) as ScanService.ScanBinder
        waitFor("completed scan") { binder.takeIf { it.scanStatus == 3 } }
        // The log row is written in the background after completion, so it is waited for
        // separately.
        waitFor("log row") { storedLogs().firstOrNull() }
        return binder
    }

    private fun setNetwork(transport: Int) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        // The capabilities are set on the current active network, the one that
        // ConnectionRepository checks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun HomeFragment.find(id: Int): View = requireView().findViewById(id)

    private fun HomeFragment.text(id: Int) = (find(id) as TextView).text.toString()

    private fun assertLogRow(scanType: Int, threats: Int) {
        val log = waitFor("log row") { storedLogs().firstOrNull() }
        // Comparing pairs makes a failure show both the scan type and the threat count at once.
        assertEquals(scanType to threats, log.scanType to log.threatCount)
    }

    /** The stored ThreatInfo rows, once there are any (they are written in the background). */
    private fun threats(): List<ThreatInfo> = waitFor("stored threats") {
        // takeIf turns an empty list into null, which waitFor treats as not ready yet.
        storedThreats().takeIf { it.isNotEmpty() }
    }

    /**
     * Runs everything queued on the main looper, including UI updates posted by the scan.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A thread counts as a scan thread while any frame in its stack belongs to ScanService's
     * nested ThreadProcedure class.
     */
    private fun scanThreads() = Thread.getAllStackTraces().filter { (_, frames) -> frames.any { it.className.endsWith("ScanService\$ThreadProcedure") } }

}
