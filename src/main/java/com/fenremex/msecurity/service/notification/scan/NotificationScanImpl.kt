/*
 * Renders scan progress for a ScanService and drives its foreground state. Each call builds a
 * fresh notification from the scan type, status and counts. When the status is NOT_STARTED it
 * hands the notification to the listener to start the foreground; otherwise it updates the
 * notification in place. While the persisted is_scan_service_active flag is false, a call posts
 * nothing and tears the notification down instead.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.PendingIntent
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.core.scan.Scan
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils

class NotificationScanImpl : NotificationScan() {

    override fun setNotification(scanTypeStr: String,
                                 scanStatus: Int,
                                 total: Long,
                                 countScanned: Long,
                                 notificationScanListener: NotificationScanListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        val notificationBuilder = NotificationCompat.Builder(context, getNotificationChannelId())
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.fenremex_logo_2)
        notificationBuilder.setSmallIcon(R.drawable.fenremex_old_icon)
        notificationBuilder.setLargeIcon(largeIcon)

        // The app name and the scan type are joined by a dash; a scan type of Full gives "<app
        // name> - Full".
        val title = String.format("%s - %s", context.resources.getString(R.string.app_name), scanTypeStr)
        notificationBuilder.setContentTitle(title)

        // 0: not started, 1: preparing, 2: in progress, 3: completed
        var scanStatusStr = ""
        // A status outside the four cases leaves the text empty, the same as NOT_STARTED.
        when (scanStatus) {
            Scan.NOT_STARTED -> {
                Log.d("NotificationScanImpl", "Scan not started")
                scanStatusStr = ""
            }
            Scan.COUNTING_FILES -> scanStatusStr = context.resources.getString(R.string.notif_scan_preparing)
            Scan.SCANNING -> scanStatusStr = context.resources.getString(R.string.notif_scan_progress)
            Scan.COMPLETED -> scanStatusStr = context.resources.getString(R.string.notif_scan_completed)
        }
        notificationBuilder.setContentText(scanStatusStr)
        // Raw counts are narrowed to Int; a total of 200 with countScanned 50 shows a bar one
        // quarter full.
        notificationBuilder.setProgress(total.toInt(), countScanned.toInt(), false)

        // The tap action opening MainActivity is attached only while this flag is set; otherwise
        // foreground state and 102 are cleared here and nothing is posted again.
        if (Utils.getBoolean("is_scan_service_active", false)) {
            val actionIntent = Intent(context, MainActivity::class.java)
            actionIntent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP
            val pIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder.setContentIntent(pIntent)
        } else {
            Log.d("NotificationScanImpl", "NotificationScanImpl ScanActivity is not active")
            stop()
            // The early return skips the end of the method, so the bitmap is recycled here
            // instead.
            largeIcon.recycle()
            return
        }

        val notification = notificationBuilder.build()

        // The service leaves the foreground while keeping its notification, then stop cancels that
        // notification. The notify below then posts the completed notification again under the
        // same id.
        if (scanStatus == Scan.COMPLETED) {
            notificationScanListener.stopForegroundService(false)
            stop()
        }

        if (scanStatus == Scan.NOT_STARTED) {
            notificationScanListener.startForegroundService(Constants.ID_NOTIFICATION_SCAN, notification)
        } else {
            notificationManager.notify(Constants.ID_NOTIFICATION_SCAN, notification)
        }

        largeIcon.recycle()
    }
}
