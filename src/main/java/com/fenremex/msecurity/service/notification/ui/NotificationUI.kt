/*
 * Provides the shared base for the persistent notification. The context and NotificationManager
 * are lateinit, so init must run before displayNotification, stop or createNotificationChannel;
 * otherwise Kotlin throws UninitializedPropertyAccessException. Subclasses build and post the
 * notification under Constants.ID_NOTIFICATION_UI, which stop cancels. The channel helper
 * registers a quiet, low-importance channel on API 26 and above.
 */
package com.fenremex.msecurity.service.notification.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Constants

abstract class NotificationUI {

    /**
     * One id is used both to register the channel and to build the notification, so the two must
     * stay equal.
     */
    val notificationChannelId: String = "notification_ui"


    lateinit var notificationManager: NotificationManager
        private set
    lateinit var context: Context
        private set


    /**
     * Calling init again replaces the stored context and manager. It locks the same instance
     * monitor as stop.
     */
    @Synchronized
    fun init(context: Context) {
        this.context = context
        notificationManager = context
              .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    }

    abstract fun displayNotification()

    @Synchronized
    fun stop() {
        // This removes only a notification posted under the same id that subclasses pass to
        // notify.
        notificationManager.cancel(Constants.ID_NOTIFICATION_UI)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    protected fun createNotificationChannel() {

        //start: create notification channel
        val notificationChannel = notificationManager
              .getNotificationChannel(notificationChannelId)
        // The channel is only created when none exists under this id, so repeated calls after the
        // first do nothing.
        if (notificationChannel == null) {
            val channelUi = NotificationChannel(
                  notificationChannelId, context.getString(R.string.notification_ui),
                  NotificationManager.IMPORTANCE_LOW
            )
            channelUi.description = context.getString(R.string.notification_desc_persistent)
            channelUi.enableLights(false)
            channelUi.enableVibration(false)
            channelUi.setShowBadge(false)
            notificationManager.createNotificationChannel(channelUi)
        }

        //finish: create notification channel
    }

}
