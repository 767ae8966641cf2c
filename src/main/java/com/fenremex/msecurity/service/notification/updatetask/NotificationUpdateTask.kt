/*
 * Provides the shared base for the database-update notification. The NotificationManager is
 * fetched from the constructor context as soon as an instance exists, so no separate init step is
 * needed. Subclasses post under Constants.ID_NOTIFICATION_UPDATE_TASK, which stop cancels. They
 * register this class's quiet, low-importance channel first on API 26 and above.
 */
package com.fenremex.msecurity.service.notification.updatetask

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Constants

abstract class NotificationUpdateTask(val context: Context) {

    val notificationChannelId: String = "notification_update_task"
    val notificationManager: NotificationManager = context
          .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Synchronized
    fun stop() {
        notificationManager.cancel(Constants.ID_NOTIFICATION_UPDATE_TASK)
    }

    abstract fun setNotification()

    @RequiresApi(Build.VERSION_CODES.O)
    protected fun createNotificationChannel() {
        val notificationChannel =
              notificationManager.getNotificationChannel(notificationChannelId)
        // The channel is only created when missing, so later calls leave the existing channel
        // alone.
        if (notificationChannel == null) {
            // The name and description strings are the same as the persistent UI channel's. Only
            // the id tells the two channels apart.
            val channelUpdate = NotificationChannel(
                  notificationChannelId,
                  context.getString(R.string.notification_ui),
                  NotificationManager.IMPORTANCE_LOW
            )
            channelUpdate.description = context.getString(R.string.notification_desc_persistent)
            channelUpdate.enableLights(false)
            channelUpdate.enableVibration(false)
            channelUpdate.setShowBadge(false)
            notificationManager.createNotificationChannel(channelUpdate)
        }
    }
}
