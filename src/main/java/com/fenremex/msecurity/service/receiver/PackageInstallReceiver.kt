/*
 * Reacts to a package-added broadcast by queuing a ScanWork job for the new app through
 * WorkManager, but only when the real-time protection, premium and EULA preferences are all set.
 * It reads the package name from the intent's data URI and looks up the app's label and APK path.
 * When both keylogger flags are on, it also marks whether the package is a non-system input method
 * or the default SMS app. These values are passed to the worker as input data.
 */
package com.fenremex.msecurity.service.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.util.Log
import android.view.inputmethod.InputMethodManager

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.fenremex.msecurity.R
import com.fenremex.msecurity.service.ScanWork
import com.fenremex.msecurity.util.Utils

import java.util.ArrayList

class PackageInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val realtimeProtection = Utils.getBoolean("realtime_protection", false)
        val RTP = Utils.getBoolean("prealtime", false)
        val PANTI_KEYLOGGER = Utils.getBoolean("pantikeylogger", false)
        val ANTI_KEYLOGGER = Utils.getBoolean("anti_keylogger", false)
        val appStatus = Utils.getBoolean(context!!.getString(R.string.eula_key), false)
        // All three preferences must be true; otherwise nothing is queued and only the debug line
        // at the end is logged.
        if (RTP && realtimeProtection && appStatus) {
            var inputs = false
            val packageName: String
            // For a package:com.example.app URI, the scheme-specific part is com.example.app,
            // which is the package name.
            if (intent?.data?.encodedSchemeSpecificPart != null) {
                packageName = intent.data!!.encodedSchemeSpecificPart
            } else {
                Log.d(javaClass.simpleName, "intent get encoded scheme specific part is null")
                packageName = ""
            }
            if (packageName == "") {
                Log.e(javaClass.simpleName, "package name does not exist")
            }
            val pm = context.applicationContext.packageManager
            val appInfo: ApplicationInfo
            try {
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                // If the package cannot be found, the call ends here and no scan is queued.
                return
            }
            val appName = pm.getApplicationLabel(appInfo).toString()
            // sourceDir is the installed APK's path, which is passed to the worker as file_path.
            val fullPath: String = appInfo.sourceDir
            if (PANTI_KEYLOGGER && ANTI_KEYLOGGER) {
                val nonSystemICs: MutableList<String> = ArrayList()
                val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                try {
                    // Blocks the broadcast thread for one second before the input method list is
                    // read.
                    Thread.sleep(1000L) //wait a sec
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                if (im != null) {
                    for (keyboards in im.inputMethodList) {
                        try {
                            val packageInfo = pm.getApplicationInfo(keyboards.packageName, PackageManager.GET_META_DATA)
                            // FLAG_SYSTEM is bit 1, so this skips system input methods; if the
                            // lookup fails, execution falls through and the package is counted as
                            // non-system.
                            if ((packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1) {
                                continue
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }
                        nonSystemICs.add(keyboards.packageName)
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // The default SMS app is treated like a keyboard when it is not a system
                        // app.
                        val defaultSMSApp = Telephony.Sms.getDefaultSmsPackage(context)
                        val packageInfo = pm.getApplicationInfo(defaultSMSApp, PackageManager.GET_META_DATA)
                        if ((packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 1) {
                            nonSystemICs.add(defaultSMSApp)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }
                // True only if the new package is in the collected list, for example a third-party
                // keyboard that was just installed.
                inputs = nonSystemICs.contains(packageName)
            }
            val work = OneTimeWorkRequest.Builder(ScanWork::class.java)
            val data: Data = Data.Builder()
                    .putString("file_path", fullPath)
                    .putString("name", packageName)
                    .putBoolean("is_keyboard", inputs)
                    .putString("appname", appName)
                    .build()
            // One request tagged scanWork is enqueued per broadcast, so repeated installs queue
            // repeated scans.
            val workRequest = work.setInputData(data).addTag("scanWork").build()
            WorkManager.getInstance(context).enqueue(workRequest)
            return
        }
        Log.d(javaClass.name, context.getString(R.string.user_not_premium_or_doesnt_want_rtp_or_accept_eula))
    }
}
