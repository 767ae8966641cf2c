/*
 * Builds the persistent notification from a custom RemoteViews layout showing a logo, a title, a
 * fixed text and a close control. The notification is marked non-clearable, so the close button
 * and image are the way to dismiss it: both fire the same broadcast to
 * NotificationCloseButtonReceiver. The result is posted under Constants.ID_NOTIFICATION_UI only
 * when Utils.shouldNotify allows the persistent type. The base class init must have run first.
 */
package com.fenremex.msecurity.service.notification.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.notification.NotificationType
import com.fenremex.msecurity.service.receiver.NotificationCloseButtonReceiver
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils

class NotificationUIImpl : NotificationUI() {

    override fun displayNotification() {

        // Channels exist only from API 26 on. Below that, the channel id given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
        notificationBuilder.setSmallIcon(R.drawable.fenremex_old_icon)

        val contentView = RemoteViews(context.packageName, R.layout.persistent_notification)

        contentView.setImageViewResource(R.id.notificationImage, R.drawable.fenremex_logo_2)
        // title depends on the product flavor name
        if ("ZMS".equals("ZSO", ignoreCase = true))
            // Each condition compares the literal "ZMS" with a different literal, so every test
            // here is false. Only the final else branch runs, setting the title from
            // R.string.zmsver.
            contentView.setTextViewText(
                    R.id.notificationTitle,
                    context.resources.getString(R.string.zsover)
            )
        else if ("ZMS".equals("WATCHDOG", ignoreCase = true))
            contentView.setTextViewText(
                    R.id.notificationTitle,
                    "Watchdog Mobile SecurityUtils "
            )
        else if ("ZMS".equals("TRUSTBOX", ignoreCase = true))
            contentView.setTextViewText(R.id.notificationTitle, "Trustbox Go Guard ")
        else if ("ZMS".equals("MYDATA", ignoreCase = true))
            contentView.setTextViewText(R.id.notificationTitle, "My-data Mobile SecurityUtils ")
        else if ("ZMS".equals("MALWAREFOX", ignoreCase = true))
            contentView.setTextViewText(R.id.notificationTitle, "MalwareFox AntiMalware ")
        else
            contentView.setTextViewText(
                    R.id.notificationTitle,
                    context.resources.getString(R.string.zmsver)
            )
        contentView.setTextViewText(
                R.id.notificationText,
                context.getString(R.string.persistent_notification_text)
        )

        // Priority only steers ordering on devices below API 26. On newer ones the low-importance
        // channel decides.
        notificationBuilder.priority = NotificationCompat.PRIORITY_MIN

        // Both close views are forced visible, so the layout's own default visibility does not
        // matter.
        contentView.setViewVisibility(R.id.buttonClose, View.VISIBLE)
        contentView.setViewVisibility(R.id.imageClose, View.VISIBLE)
        val intentClose = Intent(context, NotificationCloseButtonReceiver::class.java)
        // A single PendingIntent with request code 0 serves both close views. Tapping either one
        // sends the same broadcast.
        val pendingIntentClose = PendingIntent.getBroadcast(context, 0, intentClose, 0)
        contentView.setOnClickPendingIntent(R.id.buttonClose, pendingIntentClose)
        contentView.setOnClickPendingIntent(R.id.imageClose, pendingIntentClose)

        notificationBuilder.setCustomContentView(contentView)

        val notification = notificationBuilder.build()
        // FLAG_NO_CLEAR is OR-ed into the existing flags so that a clear-all action does not
        // remove the notification.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR

        // When shouldNotify returns false the built notification is dropped, and any one already
        // shown stays until stop cancels it.
        if (Utils.shouldNotify(NotificationType.TYPE_PERSISTENT)) {
            notificationManager.notify(Constants.ID_NOTIFICATION_UI, notification)
        }
    }
}
