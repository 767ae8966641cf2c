/*
 * Base for notifications raised from a plain Context instead of a service. init stores the context
 * and the NotificationManager, which every other member needs first. Subclasses post scan progress
 * under Constants.ID_NOTIFICATION_SCAN_WORK, and one-off auto-scan notifications, on one
 * low-importance channel. With no service to hold, stop only cancels the progress id. Foreground
 * changes go through the listener that is passed into setNotification.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Constants

abstract class NotificationScanWork {
    private val NOTIFICATION_CHANNEL_ID = "notification_scan_job"

    lateinit var context: Context
        private set

    lateinit var notificationManager: NotificationManager
        private set

    @Synchronized
    fun init(context: Context) {
        this.context = context
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @Synchronized
    fun stop() {
        notificationManager.cancel(Constants.ID_NOTIFICATION_SCAN_WORK)
    }

    protected fun createNotificationChannel() {
        // The channel is built only when missing, and callers check for API 26 before calling.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_scan_work),
                    NotificationManager.IMPORTANCE_LOW)
            channel.description = context.getString(R.string.notification_desc_persistent)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            notificationManager.createNotificationChannel(channel)
        }
    }

    abstract fun setNotification(
        scanTypeStr: String,
        scanStatus: Int,
        total: Long,
        countScanned: Long,
        notificationScanListener: NotificationScanListener
    )

    abstract fun setAutoScanNotification(title: String, text: String)
    fun getNotificationChannelId(): String {
        return NOTIFICATION_CHANNEL_ID
    }
}
