/*
 * Runs one background scan of a single app, taking its path, name, keyboard flag and app name from
 * the worker's input data, using an AutoScan built on the AvEngine. doWork resets the shared
 * state, starts a separate thread that runs ThreadProcedure, and returns success as soon as that
 * thread is started, without waiting for it. The thread first counts items with initScan, then
 * steps through them with hasNext, next and scan. Each scan call hands its outcome back through
 * passResult, which skips whitelisted apps, reads the local engine's JSON, asks the cloud service
 * when the local result is clean, and stores any threat found. Status, counters and times are
 * written by the scan thread and read through ScanBinder and the notification handler; after the
 * scan it logs, sends an event and, for auto scans, reports the outcome.
 */
package com.fenremex.msecurity.service

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.model.AppInfo
import com.fenremex.msecurity.model.ScanResult
import com.fenremex.msecurity.model.ThreatInfo
import com.fenremex.msecurity.repository.ConnectionRepository
import com.fenremex.msecurity.repository.LogRepository
import com.fenremex.msecurity.repository.ThreatInfoRepository
import com.fenremex.msecurity.service.core.WhiteList
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.core.scan.AutoScan
import com.fenremex.msecurity.service.core.scan.Scan
import com.fenremex.msecurity.service.core.scan.ScanResultPass
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.service.notification.scan.NotificationScanListener
import com.fenremex.msecurity.service.notification.scan.NotificationScanWork
import com.fenremex.msecurity.service.notification.scan.NotificationScanWorkImpl
import com.fenremex.msecurity.service.task.AsyncJoinThread
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListActivity
import com.fenremex.msecurity.util.Utils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Implements ScanResultPass so the scan instance can return each result through passResult, and
 * NotificationScanListener so it can pass itself to the notification handler; both foreground
 * service callbacks are empty.
 */
class ScanWork (
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams), ScanResultPass, NotificationScanListener, KoinComponent {
    private val params: WorkerParameters = workerParams
    private val context: Context = appContext
    //Local Variables
    private lateinit var scanId: String

    /**
     * Stays 0 until initScan finishes on the scan thread, so readers see 0 while the status is
     * COUNTING_FILES.
     */
    @Volatile private var total: Long = 0
    // Total file to be scanned
    private var countScanned: Long = 0
    // Number of files have been scanned.
    private var threatsFound: Long = 0
    /**
     * Built in doWork before startScan, and both the thread and the cast in completeAutoScan
     * depend on it being an AutoScan.
     */
    private var scanInstance: Scan? = null
    /**
     * Set in startScan. stopScan interrupts it, and both the loop and the cloud lookup check its
     * interrupt flag.
     */
    private var scanThread: Thread? = null
    private var notificationHandler: NotificationScanWork? = null

    //Threat Information And Scan Status
    @Volatile private var appInfo: AppInfo? = null
    // Contains the information of app which is scanning currently.
    @Volatile private var scanStatus = Scan.NOT_STARTED
    // Status of the scan (0: not started, 1: initializing, 2: scanning, 3: finished)
    @Volatile private var stopTime: Long = 0
    // Time when this scan has been finished.
    @Volatile private var startTime: Long = 0
    // Time when this scan has been started.

    //Scan Attributes
    private var scanType = 0
    // ScanType Id (0: fast, 1: full, 2: single, 3: auto, 4: folder)
    private var scanTypeStr: String? = null // ScanType String

    var isRunning = false
    /**
     * The same ScanBinder object is the lock that passResult uses to write appInfo and that
     * currentAppInfo uses to read it, so init must run before any result arrives.
     */
    private var mBinder: IBinder? = null
    private var whiteList: WhiteList? = null
    private var gson: Gson? = null
    /**
     * Koin resolves this lazily, on the first canConnect call during a cloud lookup.
     */
    private val connectionRepository: ConnectionRepository by inject()

    //Auto Scan
    private var autoScanThreatInfo: ThreatInfo? = null
    /**
     * Read only for auto scans and shown as the text of the safe-app notification.
     */
    private var autoScanAppNameStr: String? = null


    /**
     * Input keys "file_path" and "name" must be present, because the !! on them throws otherwise.
     * init must come first, since stopScan and setNotification use the handler it creates.
     */
    override fun doWork(): ListenableWorker.Result {
        init()
        stopScan(false)
        val path = params.inputData.getString("file_path")
        val name = params.inputData.getString("name")
        val isKeyboard = params.inputData.getBoolean("is_keyboard", false)
        val appInfo = AppInfo(path!!, name!!, isKeyboard)

        try {
            // An AvException while wiring the engine becomes a RuntimeException, which fails this
            // work run before any thread starts.
            this.scanInstance = AutoScan(applicationContext, AvEngine.getInstance(), appInfo)
            this.scanInstance!!.setEngine(AvEngine.getInstance())
            this.scanInstance!!.setContext(context)
        } catch (e: AvException) {
            e.printStackTrace()
            throw RuntimeException("Couldn't get engine instance.")
        }

        // The AUTO_SCAN branches in this class all depend on the type reported by the AutoScan
        // instance.
        this.scanType = this.scanInstance!!.type
        this.scanTypeStr = this.scanInstance!!.name
        if (scanType == Scan.AUTO_SCAN) {
            autoScanAppNameStr = params.inputData.getString("appname")
        }

        // The list is loaded before the scan starts so that passResult can filter from the first
        // result.
        this.whiteList = WhiteList.getInstance()
        if (this.whiteList != null) {
            this.whiteList!!.loadFromFile()
        }

        // Counters and status are reset before the first notification and before the thread
        // starts.
        this.total = 0
        this.countScanned = 0
        this.threatsFound = 0

        this.appInfo = null
        this.scanStatus = Scan.NOT_STARTED

        setNotification()
        startScan()
        return ListenableWorker.Result.success()
    }

    private fun init() {
        this.isRunning = true
        this.mBinder = ScanBinder()
        this.gson = Gson()
        initNotification()
    }

    private fun initNotification() {
        this.notificationHandler = NotificationScanWorkImpl()
        this.notificationHandler!!.init(context)
    }

    private fun startScan() {
        // A new id for each scan. It is stored in every ThreatInfo and sent with the start and
        // finish events, so the records and events can be matched.
        this.scanId = UUID.randomUUID().toString()
        val scanName: String
        when (scanType) {
            Scan.FAST_SCAN -> scanName = "FastScan"
            Scan.FULL_SCAN -> scanName = "FullScan"
            Scan.SINGLE_SCAN -> scanName = "SingleScan"
            Scan.FOLDER_SCAN -> scanName = "FolderScan"
            Scan.AUTO_SCAN -> scanName = "AutoScan"
            else -> scanName = "Unknown"
        }
        val bundle = Bundle()
        bundle.putString("ScanID", scanId)
        bundle.putString("ScanName", scanName)
        App.sendEvent("Scan", "Start", bundle)
        this.scanThread = Thread(ThreadProcedure())
        this.scanThread!!.start()

    }

    /**
     * The thread is interrupted only while it is alive, and the join with a 5000 argument runs
     * through AsyncJoinThread so the caller does not block. With markCompleted, the status becomes
     * COMPLETED and stopTime is set even if the thread is still unwinding.
     */
    fun stopScan(markCompleted: Boolean) {
        if (this.scanThread != null && this.scanThread!!.isAlive()) {
            this.scanThread!!.interrupt()
            unsetNotification()

            AsyncJoinThread(this.scanThread!!).execute(5000)
        }

        if (markCompleted) {
            this.scanStatus = Scan.COMPLETED
            this.stopTime = System.currentTimeMillis()

            setNotification()

        }
    }

    /**
     * Runs on the scan thread once per scanned item. Whitelisted apps return before appInfo, the
     * counters or the repository are touched.
     */
    override fun passResult(scanRes: ScanResult) {
        if (whiteList!!.isWhiteListed(scanRes.appInfo.sourceDir))
            return

        synchronized(mBinder!!) { appInfo = scanRes.appInfo }
        val threatInfoRepository: ThreatInfoRepository by inject()
        val isThreat: Boolean
        val threatName: String
        try {
            val jsonObject = JSONObject(scanRes.jsonResult)

            threatName = jsonObject.getString("threat_name")
            isThreat = jsonObject.getBoolean("result")

            // The cloud is asked when "result" is false or when the name equals "Clean" ignoring
            // case, so a true result named Clean still goes to the cloud.
            if (!isThreat || threatName.equals("Clean", true)) {
                // Local engine cannot detect. Check with cloud

                val cloudServiceObject = getCloudScanResult(scanRes.appInfo.sourceDir)
                Log.e("Scan", scanRes.appInfo.packageName + " : " + cloudServiceObject)
                // When interrupted or offline, the lookup returns an empty object. getBoolean("r")
                // then throws a JSONException, which is caught below, so nothing is stored for
                // that app.
                val isCloudThreat = cloudServiceObject.getBoolean("r")
                if (isCloudThreat) {
                    val cloudThreatName = cloudServiceObject.getString("tn")
                    // Cloud has detected a dangerous file.
                    val threatInfo =
                        ThreatInfo(cloudThreatName, scanRes.appInfo.sourceDir, scanRes.appInfo.packageName, scanId)
                    // Counts both local and cloud detections. completeAutoScan uses a count of
                    // zero to pick the safe path.
                    ++threatsFound

                    // Only the most recent threat is kept for the auto-scan report.
                    if (scanType == Scan.AUTO_SCAN) {
                        autoScanThreatInfo = threatInfo
                    }

                    threatInfoRepository.insertThreatInfo(threatInfo)
                }

            } else {
                val threatInfo = ThreatInfo(threatName, scanRes.appInfo.sourceDir, scanRes.appInfo.packageName, scanId)
                ++threatsFound
                if (scanType == Scan.AUTO_SCAN) {
                    autoScanThreatInfo = threatInfo
                }

                threatInfoRepository.insertThreatInfo(threatInfo)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the request URL from string resources, with the file's MD5 as the query value. It
     * reads the whole response, joining lines with their newlines dropped, and parses the result
     * as one JSON object.
     */
    @Throws(IOException::class, JSONException::class)
    private fun getCloudScanResult(filePath: String): JSONObject {
        if (scanThread!!.isInterrupted) {
            return JSONObject()
        }
        if (!connectionRepository.canConnect()) {
            return JSONObject()
        }

        val builder = Uri.Builder()
            .scheme(context.getString(R.string.cs_scheme))
            .authority(context.getString(R.string.cs_authority))
            .appendPath(context.getString(R.string.cs_path))
            .appendQueryParameter(context.getString(R.string.cs_md5_parameter),
                Utils.md5File(filePath))
        val url = URL(builder.build().toString())
        val stringBuilder = StringBuilder()

        // use closes the reader even when reading fails. The IOException then reaches passResult's
        // catch.
        BufferedReader(InputStreamReader(url.openStream())).use { reader ->
            var line = reader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = reader.readLine()
            }
        }

        return JSONObject(stringBuilder.toString())
    }

    /**
     * Auto scans never show the progress notification. Other scans send the current type, status
     * and counts, with this worker as the listener.
     */
    private fun setNotification() {
        if (scanType == Scan.AUTO_SCAN) {
            return
        }

        this.notificationHandler!!.setNotification(scanTypeStr!!, scanStatus, total, countScanned, this)
    }

    private fun unsetNotification() {
        if (scanType == Scan.AUTO_SCAN) {
            return
        }
        this.notificationHandler!!.stop()
    }

    fun autoScanNotification(title: String?, text: String?) {
        notificationHandler!!.setAutoScanNotification(title!!, text!!)
    }

    /**
     * Called only from the scan thread after completion. With zero threats it shows the safe
     * notification; otherwise it opens the threat list with the scan details.
     */
    private fun completeAutoScan() {
        //Safe Scenario
        if (threatsFound == 0L) {
            val title = context.resources.getString(R.string.appsafe)
            val content = autoScanAppNameStr!!
            autoScanNotification(title, content)
            return
        }

        Log.e("ScanWork", "Buraday")
        // The duration has a floor of one second. For example, a scan that ends after 350 ms
        // reports 1000.
        var scanDuration = System.currentTimeMillis() - startTime

        if (scanDuration < 1000) {
            scanDuration = 1000L
        }
        val threatListIntent = Intent(context, ThreatListActivity::class.java)
        threatListIntent.putExtra("scan", Scan.AUTO_SCAN)
        threatListIntent.putExtra("scan_result", autoScanThreatInfo)
        threatListIntent.putExtra("app_info", (scanInstance as AutoScan).appInfo)
        threatListIntent.putExtra("scan_type", scanTypeStr)
        threatListIntent.putExtra("threats_found", threatsFound)
        threatListIntent.putExtra("files_scanned", countScanned)
        threatListIntent.putExtra("scan_starttime", startTime)
        threatListIntent.putExtra("scan_duration", scanDuration)
        // The flag is needed because the activity is started from a worker context, not from an
        // activity.
        threatListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(threatListIntent)
    }

    /**
     * The notification handler may call these, but the worker runs no foreground service, so they
     * do nothing.
     */
    override fun startForegroundService(notificationId: Int, notification: Notification) {
    }
    override fun stopForegroundService(removeNotification: Boolean) {
    }

    //This class will provide funcitons to get informations about ScanService
    inner class ScanBinder : Binder() {

        val scanStatus: Int
            get() = this@ScanWork.scanStatus

        val totalFilesFound: Long
            get() = this@ScanWork.total

        val scannedFileCount: Long
            get() = this@ScanWork.countScanned

        val threatsFound: Long
            get() = this@ScanWork.threatsFound

        val startTime: Long
            get() = this@ScanWork.startTime

        val stopTime: Long
            get() = this@ScanWork.stopTime

        /**
         * The !! throws until passResult has recorded at least one app that is not whitelisted.
         */
        val currentAppInfo: AppInfo
            get() {
                // this is the binder itself, the same lock passResult holds while it writes
                // appInfo.
                synchronized(this) {
                    return this@ScanWork.appInfo!!
                }
            }

        fun getScanId(): String {
            return scanId
        }

        fun getScanType() : Int{
                return this@ScanWork.scanType
            }

        fun getScanTypeAsString(): String? {
            return this@ScanWork.scanTypeStr
        }

        /**
         * Marks the scan COMPLETED at once, while the thread may still be finishing its current
         * item.
         */
        fun abortScan() {
            this@ScanWork.stopScan(true)
        }
    }

    //This Thread will control the scan procedure.
    inner class ThreadProcedure : Runnable {

        override fun run() {

            // The status moves to COUNTING_FILES and then SCANNING only once initScan has returned
            // the total.
            scanStatus = Scan.COUNTING_FILES
            startTime = System.currentTimeMillis()

            this@ScanWork.total = this@ScanWork.scanInstance!!.initScan().toLong()
            scanStatus = Scan.SCANNING

            while (this@ScanWork.scanInstance!!.hasNext()) {
                this@ScanWork.scanInstance!!.next()

                // The flag is checked after next but before scan. An interrupted run returns here,
                // so no log, event or auto-scan report is produced.
                if (this@ScanWork.scanThread!!.isInterrupted) {
                    return
                }

                try {
                    this@ScanWork.scanInstance!!.scan(this@ScanWork)
                } catch (e: AvException) {
                    e.printStackTrace()
                }

                ++this@ScanWork.countScanned

                // Progress is throttled. The first item always updates; after that, fast scans
                // update every 10th item and full scans every 100th. For example, a full scan
                // updates at 200 but not at 150. Other types update only at the first item.
                if (this@ScanWork.countScanned == 1L
                    || this@ScanWork.scanType == Scan.FAST_SCAN && this@ScanWork.countScanned % 10 == 0L
                    || this@ScanWork.scanType == Scan.FULL_SCAN && this@ScanWork.countScanned % 100 == 0L
                ) {
                    this@ScanWork.setNotification()
                }
            }

            this@ScanWork.scanStatus = Scan.COMPLETED
            this@ScanWork.stopTime = System.currentTimeMillis()

            val scanName: String
            when (scanType) {
                Scan.FAST_SCAN -> scanName = "FastScan"
                Scan.FULL_SCAN -> scanName = "FullScan"
                Scan.SINGLE_SCAN -> scanName = "SingleScan"
                Scan.FOLDER_SCAN -> scanName = "FolderScan"
                Scan.AUTO_SCAN -> scanName = "AutoScan"
                else -> scanName = "Unknown"
            }

            val logRepository: LogRepository by inject()
            // The log stores the stop time, the scan type and the threat count narrowed to Int.
            logRepository.insertLog(com.fenremex.msecurity.model.Log(stopTime, scanType, threatsFound.toInt()))

            val bundle = Bundle()
            bundle.putString("ScanID", scanId)
            bundle.putString("ScanName", scanName)
            bundle.putLong("NumberOfFiles", countScanned)
            bundle.putLong("NumberOfThreats", threatsFound)
            bundle.putLong("StartTime", startTime)
            bundle.putLong("FinishTime", stopTime)
            bundle.putLong("ScanTime", stopTime - startTime)

            App.sendEvent("ScanWork", "Finish", bundle)
            // The whitelist is released only after the loop ends, so no later passResult call uses
            // it during this run.
            whiteList = null
            // This final update shows the COMPLETED status, though auto scans skip it inside
            // setNotification.
            this@ScanWork.setNotification()

            if(scanType == Scan.AUTO_SCAN)
                this@ScanWork.completeAutoScan()
        }

    }
}
