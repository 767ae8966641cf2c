/*
 * Dismisses the app's persistent notification when its close action is broadcast. The receiver
 * keeps no state and ignores the intent's contents.
 */
package com.fenremex.msecurity.service.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenremex.msecurity.util.Constants

/**
 * Close button of the persistent notification (NotificationUIImpl): removes that notification.
 * It is posted again the next time NotificationUIImpl.displayNotification runs.
 */
class NotificationCloseButtonReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling when nothing with this id is showing has no effect, so repeated broadcasts
        // change nothing.
        notificationManager.cancel(Constants.ID_NOTIFICATION_UI)
    }
}
