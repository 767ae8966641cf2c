/*
 * Runs as a started service that, while alive, listens for newly added packages and passes each
 * broadcast to a fresh PackageInstallReceiver. It also shows a persistent real-time-protection
 * notification through NotificationRTP. Both are set up in onCreate and torn down in onDestroy.
 */
package com.fenremex.msecurity.service.realtime

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import com.fenremex.msecurity.service.notification.realtime.NotificationRTP
import com.fenremex.msecurity.service.notification.realtime.NotificationRTPImpl
import com.fenremex.msecurity.service.receiver.PackageInstallReceiver

class PackageChangeObserver : Service() {

    private lateinit var notificationRTP: NotificationRTP
    private var receiver: BroadcastReceiver? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val intentFilter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package")
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                PackageInstallReceiver().onReceive(context, intent)
            }
        }
        registerReceiver(receiver, intentFilter)

        notificationRTP = NotificationRTPImpl()
        notificationRTP.init(this)
        notificationRTP.displayNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        notificationRTP.stop()
    }
}
