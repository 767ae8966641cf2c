/*
 * A callback that lets notification code move its host service into or out of the foreground.
 */
package com.fenremex.msecurity.service.notification.scan

import android.app.Notification

interface NotificationScanListener {
    fun startForegroundService(notificationId: Int, notification: Notification)
    fun stopForegroundService(removeNotification: Boolean)
}
