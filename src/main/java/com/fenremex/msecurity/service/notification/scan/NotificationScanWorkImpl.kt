/*
 * Implements both kinds of notification for scans that run outside ScanService. setNotification
 * rebuilds the progress notification on each call. When the status is NOT_STARTED it starts the
 * foreground through the listener; otherwise it updates ID_NOTIFICATION_SCAN_WORK in place.
 * setAutoScanNotification posts a separate notification that dismisses on tap, under an id taken
 * from the clock, so these notifications do not replace one another.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.core.scan.Scan
import com.fenremex.msecurity.util.Constants
import java.util.Date

class NotificationScanWorkImpl : NotificationScanWork() {

    override fun setNotification(
        scanTypeStr: String,
        scanStatus: Int,
        total: Long,
        countScanned: Long,
        notificationScanListener: NotificationScanListener
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        val notificationBuilder = NotificationCompat.Builder(context, getNotificationChannelId())
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.fenremex_logo_2)
        notificationBuilder.setSmallIcon(R.drawable.fenremex_logo_2)
        notificationBuilder.setLargeIcon(largeIcon)

        // The title joins the app_publisher string, not the app name, to the scan type with a
        // dash.
        val title = String.format("%s - %s", context.resources.getString(R.string.app_publisher), scanTypeStr)
        notificationBuilder.setContentTitle(title)

        // 0: not started, 1: preparing, 2: in progress, 3: completed
        var scanStatusStr = ""
        when (scanStatus) {
            Scan.NOT_STARTED -> {
                Log.d("NotificationScanJobImpl", "Scan not started")
                scanStatusStr = ""
            }
            Scan.COUNTING_FILES -> scanStatusStr = context.resources.getString(R.string.notif_scan_preparing)
            Scan.SCANNING -> scanStatusStr = context.resources.getString(R.string.notif_scan_progress)
            Scan.COMPLETED -> scanStatusStr = context.resources.getString(R.string.notif_scan_completed)
        }
        notificationBuilder.setContentText(scanStatusStr)
        // Progress is scaled to a fixed maximum of 1000 instead of passing raw counts. With
        // countScanned 100 of a total of 250 the ratio is 0.4, so the bar shows 400 of 1000.
        val max = 1000
        // Checking for zero keeps an empty scan at 0 instead of dividing by zero.
        val progress = if (total == 0L) 0.0 else countScanned.toDouble() / total
        notificationBuilder.setProgress(max, (progress * max).toInt(), false)

        val notification = notificationBuilder.build()

        // Passing false keeps the notification, so the notify below replaces it with the completed
        // text under the same id.
        if (scanStatus == Scan.COMPLETED) {
            notificationScanListener.stopForegroundService(false)
        }

        if (scanStatus == Scan.NOT_STARTED) {
            notificationScanListener.startForegroundService(Constants.ID_NOTIFICATION_SCAN_WORK, notification)
        } else {
            notificationManager.notify(Constants.ID_NOTIFICATION_SCAN_WORK, notification)
        }

        largeIcon.recycle()
    }

    override fun setAutoScanNotification(title: String, text: String) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and refreshes one
        // PendingIntent.
        val contentIntent = PendingIntent.getActivity(context, 0,
                Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.fenremex_logo_2)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        val notificationBuilder = NotificationCompat.Builder(context, getNotificationChannelId())
        notificationBuilder.setLargeIcon(largeIcon)
        notificationBuilder.setSmallIcon(R.drawable.fenremex_old_icon)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(contentIntent)

        val notification = notificationBuilder.build()

        // The last 8 digits of the current time give each auto scan notification its own id
        val dateInMillis = Date().time.toString()
        // This needs a string of at least 8 characters. If the last 8 digits are 00012345, toInt
        // reads 12345 and the id becomes 12448; any id stays below 100000103, within Int range.
        val dateInString = dateInMillis.substring(dateInMillis.length - 8)
        val notificationId = dateInString.toInt() + 103

        notificationManager.notify(notificationId, notification)
        // Recycled only after notify, once the bitmap is no longer used here.
        largeIcon.recycle()
    }
}
