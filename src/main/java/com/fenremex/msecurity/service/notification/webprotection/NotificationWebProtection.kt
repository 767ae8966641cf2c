/*
 * Provides the shared base for the web protection notification. The NotificationManager is taken
 * from the constructor context when an instance is built. Subclasses register the quiet channel
 * and post a notification for a package name. unSetNotification cancels whatever was posted under
 * Constants.ID_NOTIFICATION_WEB_PROTECTION.
 */
package com.fenremex.msecurity.service.notification.webprotection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.fenremex.msecurity.R
import com.fenremex.msecurity.util.Constants

abstract class NotificationWebProtection(val context: Context) {

    val notificationChannelId: String = "notification_web_protection"
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Unlike the other base classes, this helper carries no API annotation, yet the channel
     * classes need API 26. The subclass calls it only behind an SDK_INT check.
     */
    protected fun createNotificationChannel() {
        val notificationChannel =
                notificationManager.getNotificationChannel(notificationChannelId)
        // Creation happens only when no channel with this id exists, so repeated calls make no
        // change.
        if (notificationChannel == null) {
            val channelWebProtection = NotificationChannel(
                    notificationChannelId, context.getString(R.string.notification_web_protection),
                    NotificationManager.IMPORTANCE_LOW
            )
            channelWebProtection.description = context.getString(R.string.notification_desc_persistent)
            channelWebProtection.enableLights(false)
            channelWebProtection.enableVibration(false)
            channelWebProtection.setShowBadge(false)
            notificationManager.createNotificationChannel(channelWebProtection)
        }
    }

    abstract fun setNotification(packageInUse :String)

    /**
     * Posting uses the same id, so this removes the notification whether or not the user has
     * already dismissed it.
     */
    fun unSetNotification(){
        notificationManager.cancel(Constants.ID_NOTIFICATION_WEB_PROTECTION)
    }
}
