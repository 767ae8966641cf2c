/*
 * Builds and posts a notification reporting the antivirus engine's current database version. The
 * channel is registered on API 26 and above. The logo is decoded into a bitmap for the large icon,
 * and the version is read from the AvEngine singleton and formatted into the text string. The
 * result is posted under Constants.ID_NOTIFICATION_UPDATE_TASK only if Utils.shouldNotify allows
 * the DB update type. The bitmap is recycled at the end in every case.
 */
package com.fenremex.msecurity.service.notification.updatetask

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.service.notification.NotificationType
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils

class NotificationUpdateTaskImpl(context: Context) : NotificationUpdateTask(context) {

    override fun setNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
        val largeIcon = BitmapFactory
              .decodeResource(context.resources, R.drawable.fenremex_logo_2)
        notificationBuilder.setSmallIcon(R.drawable.fenremex_old_icon)
        notificationBuilder.setLargeIcon(largeIcon)
        notificationBuilder.setContentTitle(context.getString(R.string.db_update_title))
        // The version stays 0 when the engine throws AvException, so the text then reports 0
        // rather than failing.
        var databaseVersion = 0
        try {
            databaseVersion = AvEngine.getInstance().databaseVersion
        } catch (ex: AvException) {
            ex.printStackTrace()
        }

        // The version fills the placeholder in db_update_notification. For example, an engine
        // reporting 512 puts 512 there, and a failed read puts 0.
        val notificationText = String
              .format(context.getString(R.string.db_update_notification), databaseVersion)
        notificationBuilder.setContentText(notificationText)

        if (Utils.shouldNotify(NotificationType.TYPE_DB_UPDATE)) {
            val notification = notificationBuilder.build()
            notificationManager.notify(Constants.ID_NOTIFICATION_UPDATE_TASK, notification)
        }
        // This runs whether or not the notification was posted, so largeIcon must not be used
        // after this line.
        largeIcon.recycle()
    }
}
