/*
 * NotificationRTPImpl shows the real-time protection notification and makes the hosting Service
 * run in the foreground. Tapping the notification opens MainActivity.
 */
package com.fenremex.msecurity.service.notification.realtime

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.fenremex.msecurity.R
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.util.Constants

class NotificationRTPImpl : NotificationRTP() {

    override fun displayNotification() {
        // The cast throws ClassCastException unless init was given a Service, which is needed for
        // startForeground.
        val context = context as Service
        // Channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannel()
        // FLAG_UPDATE_CURRENT keeps a matching PendingIntent but replaces its extras with those of
        // the new Intent.
        val pendingIntent = PendingIntent.getActivity(context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)
        //@formatter:off
        val notification = NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(R.drawable.fenremex_old_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.real_time_protection_notification_title))
                .setContentText(context.getString(R.string.real_time_protection_notification_text))
                .build()
        //@formatter:on
        context.startForeground(Constants.ID_NOTIFICATION_REALTIME, notification)
    }
}
