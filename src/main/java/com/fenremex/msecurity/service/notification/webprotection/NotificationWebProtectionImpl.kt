/*
 * Posts a web protection notice naming the app that is currently in use. The package name is
 * turned into its user-visible label through PackageManager. If the package is not installed, a
 * generic safe-browsing line is used instead. The chosen line, followed by a fixed description,
 * forms the expanded big text. The notification dismisses itself on tap and is posted only if
 * Utils.shouldNotify allows the web protection type.
 */
package com.fenremex.msecurity.service.notification.webprotection

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.notification.NotificationType
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils

class NotificationWebProtectionImpl(context: Context) : NotificationWebProtection(context) {

    override fun setNotification(packageInUse :String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        val builder = NotificationCompat.Builder(context, notificationChannelId)
        val largeIcon = BitmapFactory
                .decodeResource(context.resources, R.drawable.ic_automaticupdates)
        builder.setSmallIcon(R.drawable.fenremex_old_icon)
        builder.setLargeIcon(largeIcon)
        // The title joins the publisher string and the web protection string with one space
        // between them.
        builder.setContentTitle(java.lang.String.format("%s %s",context.getString(R.string.app_publisher),
                context.getString(R.string.web_protection)))
        val notiText:StringBuilder = StringBuilder()
        // getApplicationInfo throws NameNotFoundException for an unknown package. That falls
        // through to the generic text below.
        try {
            val appName = context.packageManager
                    .getApplicationLabel(
                            context.packageManager
                                    .getApplicationInfo(packageInUse, PackageManager.GET_META_DATA)
                    )
                    .toString()


            // The same formatted line becomes both the collapsed text and the start of the big
            // text, so the two must change together.
            builder.setContentText(java.lang.String.format(context.getString(R.string.web_protection_notification_text), appName))
            notiText.append(java.lang.String.format(context.getString(R.string.web_protection_notification_text), appName))
        } catch (e: PackageManager.NameNotFoundException) {
            builder.setContentText(context.getString(R.string.you_are_safe_while_browsing))
            notiText.append(context.getString(R.string.you_are_safe_while_browsing))
            e.printStackTrace()
        }
        // The big text is the chosen line, a space, then the description. For example, "line" and
        // "desc" become "line desc".
        notiText.append(" ").append(context.getString(R.string.web_protection_notification_desc))
        builder.setStyle(NotificationCompat.BigTextStyle()
                .bigText(notiText.toString()))
        // Tapping removes the notification; unSetNotification cancels it otherwise.
        builder.setAutoCancel(true)
        // This call passes the context to shouldNotify, whereas the other notification classes
        // call it without one.
        if (Utils.shouldNotify(context, NotificationType.TYPE_WEB_PROTECTION)) {
            val notification = builder.build()
            notificationManager.notify(Constants.ID_NOTIFICATION_WEB_PROTECTION, notification)
        }
    }
}
