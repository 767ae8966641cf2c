package com.fenremex.msecurity.service.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.fenremex.msecurity.service.realtime.PackageChangeObserver
import com.fenremex.msecurity.util.Utils

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context there is nothing to start the service from.
        if (context == null) return

        if (canEnableRTP()) enableRealTimeProtection(context)
    }

    /**
     * Guards that user has enabled real-time protection for MSecurity
     * and has premium before enabling.
     */
    private fun canEnableRTP(): Boolean {
        // Both the user's real-time protection switch and the premium flag must be true, and each
        // defaults to false when unset.
        if (!Utils.getBoolean("realtime_protection", false)) {
            Log.i("BootRec", "User realtime protection is not enabled.")
            return false
        }
        if (!Utils.getBoolean("prealtime", false)) {
            Log.i("BootRec", "Premium features are not enabled.")
            return false
        }
        return true
    }

    /**
     * Start [PackageChangeObserver] as a foreground service (Android O and later only).
     *
     * @param context The context used to start the service.
     */
    fun enableRealTimeProtection(context: Context) {
        // Checked again here because this method is public and can be called without going through
        // onReceive.
        if (!canEnableRTP()) return
        // Below Android O nothing is started, so real-time protection stays off after boot on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(Intent(context, PackageChangeObserver::class.java))
        }
    }
}
