/*
 * Runs one malware scan at a time on a background thread and reports progress to bound clients and
 * to a notification. onStartCommand chooses a Scan from the intent's "scan_type" extra, resets the
 * counters and calls startScan, which starts a ThreadProcedure. That thread counts the files, then
 * calls next() and scan() for each item, and results come back through passResult. passResult
 * records a threat from the engine JSON, or asks a cloud lookup when the engine finds nothing.
 * Counters, status and times are written by the scan thread and read through ScanBinder from other
 * threads, which is why most of them are volatile.
 */
package com.fenremex.msecurity.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log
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
import com.fenremex.msecurity.service.core.scan.FastScan
import com.fenremex.msecurity.service.core.scan.FolderScan
import com.fenremex.msecurity.service.core.scan.FullScan
import com.fenremex.msecurity.service.core.scan.Scan
import com.fenremex.msecurity.service.core.scan.ScanResultPass
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.service.notification.scan.NotificationScan
import com.fenremex.msecurity.service.notification.scan.NotificationScanImpl
import com.fenremex.msecurity.service.notification.scan.NotificationScanListener
import com.fenremex.msecurity.service.task.AsyncJoinThread
import com.fenremex.msecurity.util.Utils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import org.koin.android.ext.android.inject

/**
 * Implements ScanResultPass so a Scan can hand verdicts to passResult, and
 * NotificationScanListener so the notification helper can move the service into and out of the
 * foreground through the two overrides below.
 */
@Suppress("PrivatePropertyName", "SameParameterValue")
class ScanService : Service(), ScanResultPass, NotificationScanListener {

    // 0 = ready, 1 = started, 2 = initialised, 3 = completed
    @Volatile
    var scanStatus: Int = Scan.NOT_STARTED
    /**
     * Stays zero until initScan returns in the scan thread, then holds the item count that
     * countScanned is compared against for the final notification.
     */
    @Volatile
    private var total: Long = 0
    /**
     * Written only by the scan thread, one step per item, whether scan() succeeded or threw
     * AvException.
     */
    private var countScanned: Long = 0
    /**
     * Raised once per item that has a local or cloud verdict; whitelisted items never reach the
     * increment.
     */
    @Volatile
    private var threatsFound: Long = 0

    /**
     * Set when the worker starts counting; stopTime minus this value is the ScanTime sent in the
     * Finish event.
     */
    @Volatile
    private var startTime: Long = 0
    /**
     * Set on normal completion and also by abortScan, which sets it before the worker has
     * returned.
     */
    @Volatile
    private var stopTime: Long = 0

    /**
     * Koin resolves this lazily on first use; it is checked before each cloud request.
     */
    private val connectionRepository: ConnectionRepository by inject()
    /**
     * Only the most recent worker; stopScan interrupts it only while it is alive.
     */
    private var scanThread: Thread? = null
    /**
     * Reloaded from file on every start and set to null after completion; passResult skips the
     * whitelist check while it is null.
     */
    private var whiteList: WhiteList? = null
    private lateinit var notificationScan: NotificationScan
    /**
     * True from construction until onDestroy; clients read it through the binder.
     */
    private var isRunning = true // if scan service is currently in memory

    private lateinit var scanInstance: Scan
    private var scanType: Int = 0
    private lateinit var scanTypeStr: String
    /* initialized low in the onStartCommand() method */

    @Volatile
    private var appInfo: AppInfo? = null

    /**
     * A fresh random UUID per startScan; it tags both analytics events and every ThreatInfo row,
     * so threats can be grouped by run.
     */
    private lateinit var scanId: String

    private var gson: Gson = Gson()

    /**
     * The repeating 3-second timer subscription created by the worker; it is disposed on
     * completion, on interruption or in onDestroy.
     */
    var disposableNotification: Disposable? = null

    /**
     * The flag is set when the service object is built and cleared again in onDestroy.
     */
    init {
        Utils.setBoolean("is_scan_service_active", true)
    }

    /**
     * Gives bound components live state by reading the outer fields at call time. scanId and
     * scanTypeAsString can be read only after the first onStartCommand, because their backing
     * properties are lateinit.
     */
    inner class ScanBinder : Binder() {
        val scanStatus: Int
            get() = this@ScanService.scanStatus

        val totalFilesFound: Long
            get() = this@ScanService.total

        val scannedFileCount: Long
            get() = this@ScanService.countScanned

        val threatsFound: Long
            get() = this@ScanService.threatsFound

        val startTime: Long
            get() = this@ScanService.startTime

        val stopTime: Long
            get() = this@ScanService.stopTime

        /**
         * Locks the binder itself; passResult writes appInfo under synchronized(mBinder), which is
         * the same monitor because mBinder holds this binder.
         */
        @Synchronized
        fun getCurrentAppInfo() = this@ScanService.appInfo

        val scanId: String
            get() = this@ScanService.scanId

        fun getIsRunning(): Boolean = this@ScanService.isRunning

        val scanType: Int
            get() = this@ScanService.scanType

        val scanTypeAsString: String
            get() = this@ScanService.scanTypeStr

        /**
         * Passes markCompleted = true, so the status becomes COMPLETED and stopTime is set at
         * once, while the interrupted worker may still be finishing its current item.
         */
        fun abortScan() {
            this@ScanService.stopScan(true)
        }

        fun stopServiceByIntent(intent: Intent) {
            this@ScanService.stopService(intent)
        }
    }

    var mBinder: IBinder = ScanBinder()

    /**
     * Order matters: the notification helper must exist before stopScan, which may call
     * unsetNotification, and before setNotification. Any previous scan is stopped before a new
     * instance is built. START_REDELIVER_INTENT makes the system redeliver the same intent if the
     * process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        initNotification()
        stopScan(false)
        val engine = AvEngine.getInstance()
        if (intent!!.extras != null) {
            val requestedType = intent.extras!!.getInt("scan_type")
            // Any unrecognised type falls back to FullScan; FOLDER_SCAN needs the
            // "scan_folder_path" extra.
            scanInstance = when (requestedType) {
                Scan.FAST_SCAN -> FastScan(this, engine)
                Scan.FULL_SCAN -> FullScan(this, engine)
                Scan.FOLDER_SCAN -> {
                    val folder = File(intent.extras!!.getString("scan_folder_path")!!)
                    FolderScan(this, engine, folder)
                }
                else -> FullScan(this, engine)
            }
        }
        // An AvException here becomes a RuntimeException, so the service fails to start instead of
        // scanning without an engine.
        try {
            scanInstance.setEngine(engine)
            scanInstance.setContext(this)
        } catch (e: AvException) {
            e.printStackTrace()
            throw RuntimeException("Couldn't get engine instance.")
        }

        // Taken from the instance, not from the extra: a requested type matching no branch builds
        // a FullScan, so scanType becomes FULL_SCAN.
        scanType = scanInstance.type
        scanTypeStr = scanInstance.name
        whiteList = WhiteList.getInstance()
        whiteList!!.loadFromFile()
        // The counters are reset before the thread starts, so binder clients never see the
        // previous run's numbers mixed with the new status.
        total = 0
        countScanned = 0
        threatsFound = 0
        appInfo = null
        scanStatus = Scan.NOT_STARTED
        setNotification()
        startScan()
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    /**
     * Sends the Start event with the same type-to-name mapping that the worker uses for Finish,
     * then starts a new worker thread.
     */
    private fun startScan() {
        scanId = UUID.randomUUID().toString()
        var scanName = ""
        when (scanType) {
            Scan.FAST_SCAN -> scanName = "FastScan"
            Scan.FULL_SCAN -> scanName = "FullScan"
            Scan.SINGLE_SCAN -> scanName = "SingleScan"
            Scan.AUTO_SCAN -> scanName = "AutoScan"
            Scan.FOLDER_SCAN -> scanName = "FolderScan"
            else -> scanName = "Unknown"
        }
        val bundle = Bundle()
        bundle.putString("ScanID", scanId)
        bundle.putString("ScanName", scanName)
        App.sendEvent("Scan", "Start", bundle)

        val scanRun = ThreadProcedure()
        scanThread = Thread(scanRun)
        scanThread!!.start()
    }

    /**
     * Only sends an interrupt; AsyncJoinThread receives the thread with 5000 as its argument. The
     * worker sees the interrupt only between items. With false, as in onStartCommand and
     * onDestroy, the status and stopTime are left unchanged.
     */
    fun stopScan(markCompleted: Boolean) {
        if (scanThread != null) {
            if (scanThread!!.isAlive) {
                scanThread!!.interrupt()
                unsetNotification()
                val asyncJoinThread = AsyncJoinThread(scanThread!!)
                asyncJoinThread.execute(5000)
            }
        }
        if (markCompleted) {
            scanStatus = Scan.COMPLETED
            stopTime = System.currentTimeMillis()
            setNotification()
        }
    }

    /**
     * Whitelisted paths return before appInfo is updated, so they never appear as the current app.
     * A local threat needs "result" true and a "threat_name" other than "Clean" in any case. For
     * example, {"result":true,"threat_name":"clean"} goes to the cloud lookup. A missing
     * "threat_name" throws JSONException, which the outer catch handles, so no cloud lookup
     * happens.
     */
    override fun passResult(scanRes: ScanResult) {
        if (whiteList != null) {
            if (whiteList!!.isWhiteListed(scanRes.appInfo.sourceDir)) {
                return
            }
        }
        synchronized(mBinder) {
            appInfo = scanRes.appInfo
        }
        // Resolved through Koin on each call.
        val threatInfoRepository by inject<ThreatInfoRepository>()
        try {
            val jsonObject = JSONObject(scanRes.jsonResult)
            val reason = jsonObject.getString("threat_name")
            if (jsonObject.getBoolean("result") && !reason.equals("Clean", ignoreCase = true)) {
                Log.e("ScanService-FoundThreat", jsonObject.toString())
                threatsFound += 1
                threatInfoRepository.insertThreatInfo(
                    ThreatInfo(
                        reason,
                        scanRes.appInfo.sourceDir,
                        scanRes.appInfo.packageName,
                        scanId
                    )
                )
            } else {
                // A cloud threat needs an "r" key set to true, and its name comes from "tn". The
                // empty object returned when offline or interrupted has no "r", so nothing is
                // recorded.
                val cloudResult: JSONObject?
                try {
                    cloudResult = getCloudScanResult(scanRes.appInfo.sourceDir)
                    if (cloudResult.has("r")) {
                        if (cloudResult.getBoolean("r")) {
                            Log.e("ScanService-CloudThreat", cloudResult.toString())
                            threatInfoRepository.insertThreatInfo(
                                ThreatInfo(
                                    cloudResult.getString("tn"),
                                    scanRes.appInfo.sourceDir,
                                    scanRes.appInfo.packageName,
                                    scanId
                                )
                            )
                            threatsFound += 1
                        }
                    }
                } catch (e: JSONException) {
                    // A failed cloud lookup only prints the error, and the item is treated as not
                    // infected.
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty object without any request if the thread is interrupted or there is no
     * connection. Otherwise it builds the URL from string resources plus the file hash from
     * Utils.md5File as a query parameter. It reads the whole body, joining lines without
     * separators, and parses it; a body that is not JSON throws JSONException.
     */
    @Throws(IOException::class, JSONException::class)
    private fun getCloudScanResult(sourceDir: String): JSONObject {
        if (Thread.currentThread().isInterrupted) {
            return JSONObject()
        }
        if (!connectionRepository.canConnect()) {
            return JSONObject()
        }
        val builder = Uri.Builder()
        builder.scheme(getString(R.string.cs_scheme)).authority(getString(R.string.cs_authority))
            .appendPath(getString(R.string.cs_path))
            .appendQueryParameter(getString(R.string.cs_md5_parameter), Utils.md5File(sourceDir))
        val url = URL(builder.build().toString())
        val sb = StringBuilder()
        // use closes the reader even when reading throws.
        BufferedReader(InputStreamReader(url.openStream())).use { reader ->
            var line = reader.readLine()
            while (line != null) {
                sb.append(line)
                line = reader.readLine()
            }
        }
        return JSONObject(sb.toString())
    }

    private fun initNotification() {
        // A new helper is created on every start command.
        notificationScan = NotificationScanImpl()
        notificationScan.init(this)
    }

    /**
     * Called from the scan thread, from the main-thread timer and from the main thread, and always
     * passes the current counters.
     */
    internal fun setNotification() {
        notificationScan.setNotification(scanTypeStr, scanStatus, total, countScanned, this)
    }

    private fun unsetNotification() {
        notificationScan.stop()
    }

    override fun stopForegroundService(removeNotification: Boolean) {
        stopForeground(removeNotification)
    }

    override fun startForegroundService(notificationId: Int, notification: Notification) {
        startForeground(notificationId, notification)
    }

    /**
     * Clears the flag first, then stops the worker without marking it completed, removes the
     * notification and disposes the timer.
     */
    override fun onDestroy() {
        Utils.setBoolean("is_scan_service_active", false)
        stopScan(false)
        unsetNotification()
        if (disposableNotification != null)
            if (!disposableNotification!!.isDisposed) {
                disposableNotification?.dispose()
            }
        isRunning = false
    }

    inner class ThreadProcedure : Runnable {
        // This thread's own scan: a later start replaces the service's field with a new one.
        private val scanInstance = this@ScanService.scanInstance

        override fun run() {
            scanStatus = Scan.COUNTING_FILES
            startTime = System.currentTimeMillis()
            // The value initScan returns becomes the denominator for progress, so total is zero
            // during counting.
            total = scanInstance.initScan().toLong() // init and get total
            scanStatus = Scan.SCANNING
            // timer(3000).repeat() emits about every 3 seconds on the io scheduler and is observed
            // on the main thread. Between item-based updates it refreshes the notification, and it
            // disposes itself once the status is COMPLETED.
            disposableNotification = Observable.timer(3000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).repeat()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (scanStatus != Scan.COMPLETED) {
                        setNotification()
                    } else {
                        if (disposableNotification != null)
                            if (!disposableNotification!!.isDisposed) {
                                disposableNotification?.dispose()
                            }
                    }
                }
            while (scanInstance.hasNext()) {
                scanInstance.next()
                // Interruption of this thread is checked after next() but before scan(). The thread
                // returns without the completion steps, so scanStatus stays 2.
                if (Thread.currentThread().isInterrupted) {
                    if (disposableNotification != null)
                        if (!disposableNotification!!.isDisposed) {
                            disposableNotification?.dispose()
                        }
                    return
                }
                try {
                    scanInstance.scan(this@ScanService)
                } catch (e: AvException) {
                    // A file the engine can't scan is counted and the scan goes on to completion.
                    e.printStackTrace()
                }

                countScanned += 1
                // Updates happen on the first item, on the last item and on every 10th item for
                // fast, full and folder scans. For example, a fast scan with total 25 updates at
                // 1, 10, 20 and 25. Other types update only on the first and last items.
                if (countScanned == 1L ||
                    countScanned == total ||
                    scanType == Scan.FAST_SCAN && countScanned % 10 == 0L ||
                    scanType == Scan.FULL_SCAN && countScanned % 10 == 0L ||
                    scanType == Scan.FOLDER_SCAN && countScanned % 10 == 0L
                ) {
                    setNotification()
                }
            }
            Log.e("ScanService", "Completed. Threats: $threatsFound, total files: $countScanned")
            // The timer is disposed before the status changes, so it cannot overwrite the final
            // notification.
            disposableNotification?.dispose()
            // Status 3, scan_time, the Finish event and a log entry end every scan that ran through.
            scanStatus = Scan.COMPLETED
            stopTime = System.currentTimeMillis()
            // Stores the finish time of the last scan that ran to completion.
            Utils.setLong("scan_time", stopTime)
            var scanName = ""
            when (scanType) {
                Scan.FAST_SCAN -> scanName = "FastScan"
                Scan.FULL_SCAN -> scanName = "FullScan"
                Scan.SINGLE_SCAN -> scanName = "SingleScan"
                Scan.AUTO_SCAN -> scanName = "AutoScan"
                Scan.FOLDER_SCAN -> scanName = "FolderScan"
                else -> scanName = "Unknown"
            }
            val bundle = Bundle()
            bundle.putString("ScanID", scanId)
            bundle.putString("ScanName", scanName)
            bundle.putLong("NumberOfFiles", countScanned)
            bundle.putLong("NumberOfThreats", threatsFound)
            bundle.putLong("StartTime", startTime)
            bundle.putLong("FinishTime", stopTime)
            bundle.putLong("ScanTime", stopTime - startTime)
            App.sendEvent("Scan", "Finish", bundle)
            val logRepository by inject<LogRepository>()
            // Writes one history row per completed scan, with threatsFound narrowed to Int.
            logRepository.insertLog(
                com.fenremex.msecurity.model.Log(
                    stopTime,
                    scanType,
                    threatsFound.toInt()
                )
            )
            // Later passResult calls skip the whitelist check; onStartCommand reloads the list for
            // the next run.
            whiteList = null
            setNotification()
            // Drops the instance's reference to this service once the run is finished.
            scanInstance.setContext(null)
        }
    }
}
