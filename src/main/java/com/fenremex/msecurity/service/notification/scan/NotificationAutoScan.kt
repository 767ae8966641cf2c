/*
 * Base for a notification tied to a ScanService. init keeps the service, its application context
 * and the system NotificationManager in lateinit fields, so it must run before any other member or
 * Kotlin throws UninitializedPropertyAccessException. Subclasses post through
 * setAutoScanNotification after creating the channel. stop takes the service out of the foreground
 * and cancels Constants.ID_NOTIFICATION_AUTO_SCAN.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.util.Constants

abstract class NotificationAutoScan {
    private val NOTIFICATION_CHANNEL_ID = "notification_auto_scan"
    private lateinit var scanService: ScanService

    lateinit var notificationManager: NotificationManager
        private set

    lateinit var context: Context
        private set

    /**
     * Synchronized with stop on this instance, so stop never sees the three fields half assigned.
     */
    @Synchronized
    fun init(scanService: ScanService) {
        this.scanService = scanService
        context = scanService.applicationContext
        notificationManager = scanService
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @Synchronized
    fun stop() {
        scanService.stopForeground(true)
        notificationManager.cancel(Constants.ID_NOTIFICATION_AUTO_SCAN)
    }

    protected fun createNotificationChannel() {
        // The channel is built only when it is missing, so repeated calls do nothing.
        // NotificationChannel needs API 26, which callers check first.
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

    abstract fun setAutoScanNotification(title: String, text: String)
    fun getNotificationChannelId(): String {
        return NOTIFICATION_CHANNEL_ID
    }
}
