/*
 * NotificationRTP holds the context and NotificationManager used by real-time protection
 * notifications. init must run before any other method, because reading the lateinit fields
 * earlier throws. Subclasses implement displayNotification and may call createNotificationChannel
 * on API 26 and above. That call registers a low-importance channel without lights, vibration or
 * badge, but only if the channel is missing. stop cancels the notification by its shared ID.
 */
package com.fenremex.msecurity.service.notification.realtime

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Constants

abstract class NotificationRTP {

    lateinit var context: Context
        private set
    lateinit var notificationManager: NotificationManager
        private set

    private val NOTIFICATION_CHANNEL_ID = "notification_rtp"

    /**
     * Synchronized on this instance, as stop is, so the two cannot interleave.
     */
    @Synchronized
    fun init(context: Context) {
        this.context = context
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val notificationChannelId: String
        get() = NOTIFICATION_CHANNEL_ID

    @RequiresApi(Build.VERSION_CODES.O)
    protected fun createNotificationChannel() {
        // The channel is created only when no channel with this ID exists, so repeated calls leave
        // it unchanged.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.notification_rtp),
                    NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description = context.getString(R.string.notification_rtp_desc)
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationChannel.setShowBadge(false)

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    @Synchronized
    fun stop() {
        notificationManager.cancel(Constants.ID_NOTIFICATION_REALTIME)
    }

    abstract fun displayNotification()

}
