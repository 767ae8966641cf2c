/*
 * Base for the scan-progress notification of a ScanService. init must run first: it keeps the
 * service, uses the service itself as the context and looks up the NotificationManager, all held
 * in lateinit fields. Subclasses render progress through setNotification, which receives a
 * NotificationScanListener for foreground changes. stop leaves the foreground and cancels
 * Constants.ID_NOTIFICATION_SCAN. init and stop are synchronized on the instance; channel creation
 * is not.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.util.Constants

abstract class NotificationScan {
    private val NOTIFICATION_CHANNEL_ID = "notification_scan"
    private lateinit var scanService: ScanService

    lateinit var context: Context
        private set

    lateinit var notificationManager: NotificationManager
        private set

    @Synchronized
    fun init(scanService: ScanService) {
        this.scanService = scanService
        context = scanService
        notificationManager = scanService
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @Synchronized
    fun stop() {
        // stopForeground(true) removes the foreground notification. cancel then clears the id in
        // case it was posted with notify instead.
        scanService.stopForeground(true)
        notificationManager.cancel(Constants.ID_NOTIFICATION_SCAN)
    }

    protected fun createNotificationChannel() {
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {

            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_scan),
                    NotificationManager.IMPORTANCE_LOW)
            channel.description = context.getString(R.string.notification_desc_persistent)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setShowBadge(false)

            notificationManager.createNotificationChannel(channel)
        }
    }

    abstract fun setNotification(scanTypeStr: String,
                                 scanStatus: Int,
                                 total: Long,
                                 countScanned: Long,
                                 notificationScanListener: NotificationScanListener)
    fun getNotificationChannelId(): String {
        return NOTIFICATION_CHANNEL_ID
    }
}
