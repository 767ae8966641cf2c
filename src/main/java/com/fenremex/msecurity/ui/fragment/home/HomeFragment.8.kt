package com.fenremex.msecurity.ui.fragment.home

import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.util.Log
import com.fenremex.msecurity.R
import com.fenremex.msecurity.extension.invisible
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Utils

// This file holds the last part of the HomeFragment class: its scan refresh and
// finish tasks, which poll the bound scan service, update the progress and text
// views, and tear down the service and handlers when a scan ends.
// Members used here but declared in other parts of the class:
//   private fun showScanResult()
//   textScan, textScanLeft, buttonStopScan, imageScanOuterRing
class HomeFragment : DataBindingFragment() {

    private var handlerRefresh: Handler? = null
    private var handlerRefreshInner: Handler? = null
    private var runnableRefresh: Runnable? = null

    private var handlerFinish: Handler? = null
    private var runnableFinish: Runnable? = null

    private var handlerDot: Handler? = null
    private var runnableDot: Runnable? = null

    private var scanDuration = 0L

    private var refreshInterval: Int = 500
    private var lastScannedApp: String? = null

    private var bound = false
    private var service: ScanService.ScanBinder? = null
    private var serviceConnection: ServiceConnection? = null

    private var completed = false

    private inner class RefreshTask : Runnable {
        override fun run() {
            textScan.invisible()
            buttonStopScan.visible()
            textScanLeft.visible()

            // Returning here also skips the repost below, so polling stops once unbound.
            if (!bound) return

            val scanStatus = service!!.scanStatus

            val totalFilesFound = service!!.totalFilesFound
            val scannedFileCount = service!!.scannedFileCount
            service!!.threatsFound
            val currentAppInfo = service!!.currentAppInfo

            // Text changes only when a different source path appears, compared ignoring case; the
            // first app always updates it because lastScannedApp starts null.
            if (currentAppInfo != null && !lastScannedApp.equals(currentAppInfo.sourceDir, true)) {
                val installedAppName = Utils.getInstalledAppName(Utils.getApplicationContext(), currentAppInfo.packageName)

                if (currentAppInfo.packageName != "" && installedAppName != null) {
                    textScanLeft.text = String.format(getString(R.string.scanning), currentAppInfo.packageName)
                    handlerDot?.removeCallbacks(runnableDot!!)
                } else {
                    textScanLeft.text = String.format(getString(R.string.scanning), Utils.getBaseFileName(currentAppInfo.sourceDir)!!)
                    handlerDot?.removeCallbacks(runnableDot!!)
                }
                lastScannedApp = currentAppInfo.sourceDir
            }

            // Percentage of files scanned, guarded so an empty scan shows 0; for example, 30 of
            // 120 files gives 25.0, shown as 25.
            val p2: Double = if (totalFilesFound == 0L) 0.0 else scannedFileCount.toDouble() / totalFilesFound * 100.0

            val progress = p2.toInt()

            if (progress != imageScanOuterRing.progress) {
                Log.d("HomeFragProgress", progress.toString())
            }

            // The ring only moves forward, so a lower reading from the service never pulls it
            // back.
            if (imageScanOuterRing.progress < progress) {
                imageScanOuterRing.setProgressCompat(progress, true)
            }

            if (scanStatus == 2) {
                // Status 2: keep polling
            } else if (scanStatus == 3 && !completed) {
                if (handlerFinish == null) {
                    handlerFinish = Handler()
                }

                runnableFinish = FinishTask()
                // The completed flag makes status 3 queue FinishTask once; returning skips the
                // repost, ending the polling loop.
                handlerRefreshInner!!.postDelayed(runnableFinish!!, 500)
                completed = true

                return
            }

            // Any other status schedules the next poll after refreshInterval milliseconds.
            handlerRefreshInner?.postDelayed(this, refreshInterval.toLong())
        }
    }

    private inner class FinishTask : Runnable {
        override fun run() {
            handlerDot?.removeCallbacks(runnableDot!!)

            // Keeps retrying every 500 ms until the service is bound.
            if (!bound) {
                handlerFinish?.postDelayed(this, 500)
                return
            }

            scanDuration = service!!.stopTime - service!!.startTime

            // Set it to 1 second if scanning less than that
            if (scanDuration < 1000) {
                scanDuration = 1000
            }

            showScanResult()

            // Drops any retries of this task still queued.
            handlerFinish?.removeCallbacksAndMessages(null)

            // Clearing the binding fields means a later RefreshTask run returns early at its bound
            // check.
            if (bound) {
                if (service != null) {
                    Utils.getApplicationContext().unbindService(serviceConnection!!)
                }

                service = null
                serviceConnection = null
                bound = false
            }

            Utils.getApplicationContext().stopService(Intent(context, ScanService::class.java))

            if (runnableRefresh != null) {
                handlerRefresh?.removeCallbacks(runnableRefresh!!)
                handlerRefresh?.removeCallbacksAndMessages(null)
                handlerRefresh = null
            }

            if (runnableRefresh != null) {
                handlerRefreshInner?.removeCallbacks(runnableRefresh!!)
                handlerRefreshInner?.removeCallbacksAndMessages(null)
                handlerRefreshInner = null
            }

            // Resets the ring without animation so the next scan can climb from zero.
            imageScanOuterRing.setProgressCompat(0, false)
        }
    }

}
