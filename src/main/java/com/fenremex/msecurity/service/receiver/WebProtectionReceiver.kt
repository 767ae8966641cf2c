/*
 * Switches web protection on or off according to the foreground app named in each broadcast. It
 * records the package on the WebProtection accessibility service. If that package is not an
 * enabled browser, it stops protection and sets wp_paused; otherwise it starts protection if
 * needed and shows a notification at most once per day of broadcast time.
 */
package com.fenremex.msecurity.service.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build


import com.fenremex.msecurity.service.webprotection.WebProtection
import com.fenremex.msecurity.service.webprotection.listener.WebProtectionStartListener
import com.fenremex.msecurity.util.Utils

import java.util.concurrent.TimeUnit

/**
 * Represents a BroadcastReceiver that constantly listens for changes in the app being used on the device.
 *
 * @param webProtectionStartListener The [WebProtectionStartListener].
 * @param isMain Passed on to [WebProtectionStartListener.startWebProtection].
 */
class WebProtectionReceiver(private val webProtectionStartListener: WebProtectionStartListener, private val isMain: Boolean) : BroadcastReceiver() {

    /**
     * Set by register and cleared by unregisterInternal; setRegistered overrides it directly.
     */
    private var isRegistered = false

    override fun onReceive(context: Context?, intent: Intent?) {
        val applicationContext: Context = context!!.applicationContext
        val controller: WebProtection = WebProtection.getInstance(applicationContext)
        if (controller.getWebProtectionAccessibilityService() != null) controller.getWebProtectionAccessibilityService()!!.packageInUse = intent!!.getStringExtra("packageInUse")
        // With no time extra this is 0, so the daily check below fails for any stored mark of zero
        // or more.
        val lastTime = intent!!.getLongExtra("time", 0)
        val lastNotifTime = Utils.getLong("notif_last_wp", 0L)
        val pkg = controller.getWebProtectionAccessibilityService()!!.packageInUse!!
        if (!Utils.getBrowserPref(pkg)) {
            controller.stop(context)
            Utils.setBoolean("wp_paused", true)
            return
        }


        if (!controller.isRunning(context))
            webProtectionStartListener.startWebProtection(isMain)

        Utils.setBoolean("wp_paused", false)

        // Example: lastTime 90,000,000 ms minus a stored 0 exceeds 86,400,000 ms, so the
        // notification shows and 90,000,000 becomes the new mark.
        if (lastTime - lastNotifTime > TimeUnit.DAYS.toMillis(1)) {
            if (controller.getWebProtectionAccessibilityService() != null) controller.getWebProtectionAccessibilityService()!!.showNotification()
            Utils.setLong("notif_last_wp", lastTime)
        }

    }


    fun register(context: Context, filter: IntentFilter): Intent? {
        try {
            // A repeat call returns null without registering again; on Android 13 and later the
            // receiver is registered as not exported.
            return if (!isRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED) else context.registerReceiver(this, filter)
            } else null
        } finally {
            isRegistered = true
        }
    }

    fun unregister(context: Context): Boolean {
        // Returns false without touching the context when not registered.
        return isRegistered && unregisterInternal(context)
    }

    fun getRegistered(): Boolean {
        return isRegistered
    }

    fun setRegistered(isRegistered: Boolean) {
        this.isRegistered = isRegistered
    }

    private fun unregisterInternal(context: Context): Boolean {
        if (isRegistered) {
            context.unregisterReceiver(this)
        }
        isRegistered = false
        return true
    }

}
