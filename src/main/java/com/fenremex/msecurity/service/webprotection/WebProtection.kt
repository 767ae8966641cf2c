/*
 * Keeps the app-wide web protection state: whether protection is switched on, the URL whitelist
 * and the scan cache. Protection counts as running only when the app's accessibility service is
 * enabled in system settings and the saved isRunning flag is true. start and stop change that flag
 * and persist it in the WebProtectionState preferences that the constructor reads back. The single
 * instance also registers on the default EventBus and turns each WebProtectionStartedEvent into a
 * broadcast scoped to the app's own package.
 */
package com.fenremex.msecurity.service.webprotection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.WebProtectionAccessibilityService
import com.fenremex.msecurity.service.webprotection.listener.WebProtectionAccessibilityDialogListener
import com.fenremex.msecurity.service.webprotection.scan.ScanCache
import com.fenremex.msecurity.util.Utils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WebProtection(context: Context) {

    private val LOG_TAG = WebProtection::class.java.simpleName
    private val whiteList: WhiteListWebProtection
    private val scanCache: ScanCache
    private var isServiceEnabled: Boolean
    private var isRunning: Boolean
    private var webProtectionAccessibilityService: WebProtectionAccessibilityService? = null

    init {
        whiteList = WhiteListWebProtection.getInstance(context)
        scanCache = ScanCache.getInstance()!!
        isServiceEnabled = isServiceEnabled(context)
        // A flag saved as true counts only while the service is still enabled; for example, after
        // the user turned the service off in settings, this starts false.
        isRunning = isServiceEnabled && getState(context)
        // The guard keeps the same object from being registered twice on the default bus.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

    }

    fun start(context: Context, webProtectionAccessibilityDialogListener: WebProtectionAccessibilityDialogListener) {
        // When the service is off, the dialog is shown only if the accessibility setting can be
        // read at all; otherwise the user is told, and an analytics event records the device.
        if (!isServiceEnabled(context)) {
            if (isAccessServiceEnabled(context)) {
                webProtectionAccessibilityDialogListener.displayAccessibilityDialog()
            } else {
                Toast.makeText(context.applicationContext, context.getString(R.string.no_accessibility_found) +
                        context.getString(R.string.couldnt_start_web_protection), Toast.LENGTH_SHORT).show()

                val params = Bundle()
                params.putString("PackageName", context.packageName)
                params.putString("DeviceName", Utils.getDeviceName())
                App.sendEvent("WP_Service", "Unavailable", params)
            }
        }

        // Re-checked right after the branch: isRunning becomes true only if the service is already
        // enabled at this point. Otherwise it keeps its previous value, and that value is what
        // gets saved.
        isServiceEnabled = isServiceEnabled(context)
        if (isServiceEnabled) isRunning = true

        saveState(context)
    }

    /**
     * If the service is running stop it, clear the cache and save the state
     *
     * @param context Context of the App
     */
    fun stop(context: Context) {
        isRunning = false
        saveState(context)
        scanCache.clearCache()
    }

    /**
     * Sets the accessibility service used by web protection
     *
     * @param webProtectionAccessibilityService service that will be consuming the AutoScan item
     */
    fun setWebProtectionAccessibilityService(webProtectionAccessibilityService: WebProtectionAccessibilityService) {
        this.webProtectionAccessibilityService = webProtectionAccessibilityService
    }

    fun getWebProtectionAccessibilityService(): WebProtectionAccessibilityService? {
        return webProtectionAccessibilityService
    }

    /**
     * Checks the live setting as well, so a stored true still yields false once the service is
     * disabled.
     */
    fun isRunning(context: Context): Boolean {
        return isServiceEnabled(context) && isRunning
    }

    fun getWhiteList(): List<String> {
        return whiteList.getWhiteListedUrls()
    }

    fun addToWhiteList(url: String): Boolean {
        return whiteList.addToWhiteList(url)
    }

    fun removeFromWhiteList(url: String): Boolean {
        return whiteList.removeFromWhiteList(url)
    }

    fun clearCache() {
        scanCache.clearCache()
    }

    fun getSupportedBrowsers(context: Context): List<String> {
        val browser = Browser.getInstance(context)
        return browser.supportedBrowsers
    }

    private fun saveState(context: Context) {
        // The same file getState reads.
        val settings = context.getSharedPreferences("WebProtectionState", Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("isRunning", isRunning)
        // apply writes the preference asynchronously; the in-memory isRunning already holds the
        // value.
        editor.apply()
    }

    private fun getState(context: Context): Boolean {
        val settings = context.getSharedPreferences("WebProtectionState", Context.MODE_PRIVATE)
        return settings.getBoolean("isRunning", false)
    }

    /**
     * Returns true whenever the ACCESSIBILITY_ENABLED setting exists, whatever its value, and
     * false only when it is missing.
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
            return true
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Is our service enabled
     *
     * @param context Context of the App
     * @return Is our service enabled
     */
    fun isServiceEnabled(context: Context?): Boolean {
        // A null context skips both checks and ends with false.
        if (context != null) {
            // Check whether accessibility is on or not
            val accessibilityEnabled: Int
            try {
                accessibilityEnabled = Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
            } catch (e: Settings.SettingNotFoundException) {
                Log.d(LOG_TAG, "Error finding setting, default accessibility to not found: " + e.message)
                return false
            }

            // Any value but 1 counts as disabled; 1 goes on to the service list check.
            if (accessibilityEnabled != 1) {
                return false
            }
        }
        if (context != null) {
            // Check whether one of the service is enabled, if so
            // whether it is our service or not
            val settingValue = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            // The setting is a colon-separated list. For example,
            // "a.b/.X:pkg/com.fenremex.msecurity.service.WebProtectionAccessibilityService"
            // matches on its second entry, ignoring case, when pkg is this app's package name.
            val stringSplitter = TextUtils.SimpleStringSplitter(':')
            stringSplitter.setString(settingValue)
            while (stringSplitter.hasNext()) {
                val accessibilityService = stringSplitter.next()
                if (accessibilityService.equals(context.packageName + "/com.fenremex.msecurity.service.WebProtectionAccessibilityService", ignoreCase = true)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Runs on whichever thread posted the event, which is the EventBus default, and limits the
     * broadcast to the app's own package.
     */
    @Subscribe
    fun onWebProtectionActive(event: Events.WebProtectionStartedEvent) {
        val intent = Intent()
        intent.action = "com.fenremex.msecurity.WEB_PROTECTION_ACTIVE"
        intent.setPackage(event.context.packageName)
        intent.putExtra("packageInUse", event.packageNameInUse)
        intent.putExtra("time", event.eventTime)
        event.context.sendBroadcast(intent)
    }

    /**
     * Same check as isAccessibilityServiceEnabled: the setting only has to exist.
     */
    fun isAccessServiceEnabled(context: Context): Boolean {
        try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
            return true
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }

        return false
    }

    companion object {
        private var instance: WebProtection? = null

        fun getInstance(context: Context): WebProtection {
            // Created on the first call with that call's context; contexts passed later are
            // ignored here.
            if (instance == null) instance = WebProtection(context)
            return instance!!
        }
    }
}
