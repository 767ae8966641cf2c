/*
 * Posts one notification with the given title and text on the auto-scan channel. It always uses
 * Constants.ID_NOTIFICATION_AUTO_SCAN, so each call replaces the one before. Tapping the
 * notification dismisses it. init on the base class must have run first.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Constants

class NotificationAutoScanImpl : NotificationAutoScan() {

    override fun setAutoScanNotification(title: String, text: String) {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh one
        // PendingIntent.
        val contentIntent = PendingIntent.getActivity(context, 0,
                Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.fenremex_logo_2)
        val notificationBuilder = NotificationCompat.Builder(context, getNotificationChannelId())
        notificationBuilder.setLargeIcon(largeIcon)
        notificationBuilder.setSmallIcon(R.drawable.fenremex_old_icon)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setContentIntent(contentIntent)

        val notification = notificationBuilder.build()
        notificationManager.notify(Constants.ID_NOTIFICATION_AUTO_SCAN, notification)
        // The decoded logo is recycled once notify has been called, since nothing here uses it
        // afterwards.
        largeIcon.recycle()
    }
}
