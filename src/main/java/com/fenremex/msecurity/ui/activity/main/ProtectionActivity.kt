/*
 * Base activity that toggles web protection and real-time protection from on-screen switches or
 * from local broadcasts, and gates both behind user consent and system permissions. Web protection
 * requests pass an availability check and the stored EULA flag, then go to manageWebProtection,
 * which starts or stops the WebProtection singleton. When protection turns on, a
 * WebProtectionReceiver is registered on its accessibility service; when it turns off,
 * stopWebProtection tears that down. Real-time protection saves the user's choice and then starts
 * or stops the PackageChangeObserver service, but only once overlay permission is granted.
 * onCreate must run before any handler, because it loads the singleton and registers the local
 * receiver that onDestroy unregisters.
 */
package com.fenremex.msecurity.ui.activity.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.service.realtime.PackageChangeObserver
import com.fenremex.msecurity.service.receiver.WebProtectionReceiver
import com.fenremex.msecurity.service.webprotection.WebProtection
import com.fenremex.msecurity.service.webprotection.listener.NavigateAccessibilityDialogListener
import com.fenremex.msecurity.service.webprotection.listener.WebProtectionAccessibilityDialogListener
import com.fenremex.msecurity.service.webprotection.listener.WebProtectionStartListener
import com.fenremex.msecurity.ui.activity.BaseActivity
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils

/**
 * Subclasses supply updateSwitchWebProtection, which receives switch states reported through local
 * broadcasts. The activity also passes itself as the listener for accessibility dialogs and web
 * protection start events.
 */
abstract class ProtectionActivity : BaseActivity(), WebProtectionAccessibilityDialogListener, NavigateAccessibilityDialogListener, WebProtectionStartListener {
    /**
     * Holds the WebProtection singleton from onCreate. It stays null only if getInstance returns
     * null, and every use below checks for that.
     */
    protected var webProtection: WebProtection? = null
    /**
     * Created on the first successful enable and reused afterwards, so stopWebProtection can
     * unregister the same instance that was registered.
     */
    private var webProtectionReceiver: WebProtectionReceiver? = null
    private var isNoPremium = false
    /**
     * Assigned by setBroadcastReceiver before registration. onDestroy reads it unconditionally, so
     * onCreate must have run.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * Order matters here: the singleton is loaded before the receiver is registered, so broadcasts
     * that lead to handleWebProtection already find webProtection set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setIsNoPremium()
        webProtection = WebProtection.getInstance(applicationContext)

        setLocalBroadcastManager()
    }

    /**
     * Unregisters the receiver registered in onCreate, so the local broadcast manager no longer
     * holds this activity after it is destroyed.
     */
    override fun onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    /**
     * Reads the stored "nopremiumcontent" flag, which is false when it has never been saved.
     */
    private fun setIsNoPremium() {
        isNoPremium = Utils.getBoolean("nopremiumcontent",
                false)
    }

    /**
     * setBroadcastReceiver must run first because the lateinit receiver is registered at the end
     * of this method. Every action name is prefixed with the package name, so senders must build
     * the same prefixed strings.
     */
    private fun setLocalBroadcastManager() {
        setBroadcastReceiver()
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val intentFilter = IntentFilter()
        intentFilter.addAction(packageName + ".web_protection_set_checked_intent")
        intentFilter.addAction(packageName + ".web_protection_set_checked")
        intentFilter.addAction(packageName + ".handle_web_protection_intent")
        intentFilter.addAction(packageName + ".handle_web_protection")
        intentFilter.addAction(packageName + ".display_accessibility_dialog_intent")
        intentFilter.addAction(packageName + ".display_accessibility_dialog")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }


    /**
     * onReceive acts only on the three actions ending in "_intent". The names without that suffix
     * are the extra keys those intents carry. For example, ".handle_web_protection_intent" with
     * extra ".handle_web_protection"=true calls handleWebProtection(true).
     */
    private fun setBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the first branch checks that extras are present. The other branches expect
                // their intents to always carry a bundle.
                if (intent!!.action != null && intent.extras != null && intent.action.equals(packageName + ".handle_web_protection_intent", ignoreCase = false)) {
                    val bundle = intent.extras
                    val handleWebProtection = bundle!!.getBoolean(packageName + ".handle_web_protection")
                    handleWebProtection(handleWebProtection)
                } else if (intent.action == packageName + ".web_protection_set_checked_intent") {
                    val bundle = intent.extras
                    val webProtectionSetChecked = bundle!!.getBoolean(packageName + ".web_protection_set_checked")
                    updateSwitchWebProtection(webProtectionSetChecked)
                } else if (intent.action == packageName + ".display_accessibility_dialog_intent") {
                    val bundle = intent.extras
                    if (bundle!!.getBoolean(packageName + ".display_accessibility_dialog")) {
                        displayAccessibilityDialog()
                    }
                }
            }
        }
    }


    /**
     * Single-switch path. The switch is forced off when the accessibility service is not enabled.
     * Without an accepted EULA, only a toast is shown and the switch is left unchanged. Otherwise
     * the switch is set to the real result of manageWebProtection rather than the requested state,
     * so a failed start shows as off.
     */
    open fun handleWebProtection(switchButtonView: SwitchButton, isChecked: Boolean) {
        if (!isWebProtectionAvailable) {
            switchButtonView.setChecked(false)
            Toast.makeText(applicationContext, getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show()
            return
        }
        val eulaAccepted = Utils.getBoolean(getString(R.string.eula_key)
                , false)
        if (eulaAccepted) {
            val wpStatus = manageWebProtection(isChecked, true, this)
            switchButtonView.setChecked(wpStatus)
            if (wpStatus) {
                // The receiver is built once with the flag true here. Later enables reuse it
                // whatever flag the first creation used.
                if (webProtectionReceiver == null) {
                    webProtectionReceiver = WebProtectionReceiver(this, true)
                }
                // The receiver listens for the WEB_PROTECTION_ACTIVE action on the accessibility
                // service, which is why registration also needs that service to exist.
                val intentFilter = IntentFilter("com.fenremex.msecurity.WEB_PROTECTION_ACTIVE")
                // The stored "web_protection" flag is set once the result is on, even if
                // registration is skipped below because the service is null.
                Utils.setBoolean("web_protection", true)
                if (webProtection != null && webProtectionReceiver != null) {
                    val webProtectionAccessibilityService = webProtection!!.getWebProtectionAccessibilityService()
                    if (webProtectionAccessibilityService != null) {
                        webProtectionReceiver!!.register(webProtectionAccessibilityService, intentFilter)
                    } else {
                        Log.d(javaClass.name, "accessibility service is null")
                    }
                } else {
                    Log.d(javaClass.name, "web protection and web protection receiver is null")
                }
            } else {
                Utils.setBoolean("web_protection", false)
                stopWebProtection()
            }
        } else {
            Toast.makeText(applicationContext, getString(R.string.you_must_agree_eula), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Same flow as the single-switch version, but keeps the carousel and dashboard switches in
     * step by giving both the same result.
     */
    open fun handleWebProtection(switchButtonViewCarousel: SwitchButton, switchButtonViewDashboard: SwitchButton, isChecked: Boolean) {
        if (!isWebProtectionAvailable) {
            switchButtonViewCarousel.setChecked(false)
            switchButtonViewDashboard.setChecked(false)
            Toast.makeText(applicationContext, getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show()
            return
        }
        val eulaAccepted = Utils.getBoolean(getString(R.string.eula_key)
                , false)
        if (eulaAccepted) {
            val wpStatus = manageWebProtection(isChecked, true, this)
            switchButtonViewCarousel.setChecked(wpStatus)
            switchButtonViewDashboard.setChecked(wpStatus)
            if (wpStatus) {
                if (webProtectionReceiver == null) {
                    webProtectionReceiver = WebProtectionReceiver(this, true)
                }
                val intentFilter = IntentFilter("com.fenremex.msecurity.WEB_PROTECTION_ACTIVE")
                Utils.setBoolean("web_protection", true)
                if (webProtection != null && webProtectionReceiver != null) {
                    val webProtectionAccessibilityService = webProtection!!.getWebProtectionAccessibilityService()
                    if (webProtectionAccessibilityService != null) {
                        webProtectionReceiver!!.register(webProtectionAccessibilityService, intentFilter)
                    } else {
                        Log.d(javaClass.name, "accessibility service is null")
                    }
                } else {
                    Log.d(javaClass.name, "web protection and web protection receiver is null")
                }
            } else {
                Utils.setBoolean("web_protection", false)
                stopWebProtection()
            }
        } else {
            Toast.makeText(applicationContext, getString(R.string.you_must_agree_eula), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Broadcast path with no switch to touch. The result goes out as a
     * ".web_protection_set_checked_intent" broadcast, which this activity's own receiver passes to
     * updateSwitchWebProtection. For example, a request to enable whose start fails sends false,
     * and the subclass turns its switch off.
     */
    open fun handleWebProtection(isChecked: Boolean) {
        if (!isWebProtectionAvailable) {
            val intentSetChecked = Intent(packageName + ".web_protection_set_checked_intent")
            intentSetChecked.putExtra(packageName + ".web_protection_set_checked", false)
            localBroadcastManager.sendBroadcast(intentSetChecked)
            Toast.makeText(applicationContext, getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show()
            return
        }
        val eulaAccepted = Utils.getBoolean(getString(R.string.eula_key)
                , false)
        if (eulaAccepted) {
            val wpStatus = manageWebProtection(isChecked, false, this)
            val intentSetChecked = Intent(packageName + ".web_protection_set_checked_intent")
            intentSetChecked.putExtra(packageName + ".web_protection_set_checked", wpStatus)
            localBroadcastManager.sendBroadcast(intentSetChecked)
            if (wpStatus) {
                if (webProtectionReceiver == null) {
                    // Unlike the switch-based handlers, this path creates the receiver with the
                    // flag false.
                    webProtectionReceiver = WebProtectionReceiver(this, false)
                }
                val intentFilter = IntentFilter("com.fenremex.msecurity.WEB_PROTECTION_ACTIVE")
                Utils.setBoolean("web_protection", true)
                if (webProtection != null && webProtectionReceiver != null) {
                    val webProtectionAccessibilityService = webProtection!!.getWebProtectionAccessibilityService()
                    if (webProtectionAccessibilityService != null) {
                        webProtectionReceiver!!.register(webProtectionAccessibilityService, intentFilter)
                    } else {
                        Log.d(javaClass.name, "accessibility service is null")
                    }
                } else {
                    Log.d(javaClass.name, "web protection and web protection receiver is null")
                }
            } else {
                Utils.setBoolean("web_protection", false)
                stopWebProtection()
            }
        } else {
            Toast.makeText(applicationContext, getString(R.string.you_must_agree_eula), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Two independent steps: the receiver is unregistered only when both the service and the
     * receiver exist. The notification is cleared and the service stopped whenever the service
     * exists, even if no receiver was ever created.
     */
    private fun stopWebProtection() {
        if (webProtection != null) {
            val webProtectionAccessibilityService = webProtection!!.getWebProtectionAccessibilityService()
            if (webProtectionAccessibilityService != null && webProtectionReceiver != null) {
                webProtectionReceiver!!.unregister(webProtectionAccessibilityService)
                Log.d(javaClass.name, "AccessibilityService is unregistered")
            } else {
                Log.d(javaClass.name, "Cannot unregister the AccessibilityService")
            }
            if (webProtectionAccessibilityService != null) {
                webProtectionAccessibilityService.unSetNotification()
                webProtectionAccessibilityService.stop()
                Log.d(javaClass.name, "Web protection is stopped..")
            } else {
                Log.d(javaClass.name, "AccessibilityService is null at stopWebProtection method")
            }
        } else {
            Log.d(javaClass.name, "webProtection is null at stopWebProtection method")
            if (webProtectionReceiver == null) {
                Log.d(javaClass.name, "webProtectionReceiver is null at stopWebProtection method - 2")
            }
        }
    }


    /**
     * Clears "wp_paused" on every call. Turning off stops the singleton, resets "notif_last_wp" to
     * 0 and returns false. Turning on starts the singleton only when it is not already running and
     * returns its running state after start. Because status begins as true, an already running
     * protection, or a null webProtection, yields true.
     */
    private fun manageWebProtection(isChecked: Boolean, openFromMain: Boolean, listener: WebProtectionAccessibilityDialogListener): Boolean {
        Utils.setBoolean("wp_paused", false)
        var status = true
        if (!isChecked) {
            if (webProtection != null) {
                webProtection!!.stop(applicationContext)
            }
            Utils.setLong("notif_last_wp", 0)
            status = false
        } else {
            if (webProtection != null && !webProtection!!.isRunning(applicationContext)) {
                webProtection!!.start(applicationContext
                        , this)
                status = webProtection!!.isRunning(applicationContext)
            }
        }
        return status
    }

    /**
     * Web protection is usable only when the singleton exists and reports its accessibility
     * service as enabled. Every handler checks this first.
     */
    open val isWebProtectionAvailable: Boolean
        get() = if (webProtection != null) {
            webProtection!!.isAccessServiceEnabled(applicationContext)
        } else {
            false
        }

    /**
     * Listener callback: the activity passes itself as the navigation listener, so the OK button
     * reports back to this same object.
     */
    override fun displayAccessibilityDialog() {
        navigateToAccessibilitySettings(this)
    }

    /**
     * Starts protection through the singleton with this activity as the listener. Nothing happens
     * when webProtection is null.
     */
    override fun startWebProtection(openFromMain: Boolean) {
        if (webProtection != null) {
            webProtection!!.start(applicationContext
                    , this)
        }
    }


    /**
     * Non-cancelable confirmation. Only OK calls toggle(true) on the given switch, while Cancel
     * leaves it as it is.
     */
    fun displayDialogHandleWebProtection(switchButtonView: SwitchButton) {
        MaterialDialog(this).show {
            title(R.string.dialog_web_protection_accessibility_enabled_title)
            message(R.string.dialog_web_protection_accessibility_enabled_desc)
            positiveButton(R.string.ok) { switchButtonView.toggle(true) }
            negativeButton(R.string.cancel)
            cancelable(false)
        }


    }

    /**
     * Called from the local receiver with the state a broadcast reports for the web protection
     * switch.
     */
    abstract fun updateSwitchWebProtection(isChecked: Boolean)

    /**
     * Returns at once when the EULA flag is already stored. Otherwise it opens the EULA dialog,
     * passing the EULA key string as the "Version" entry of the event bundle.
     */
    fun checkEula() {
        val accepted = Utils.getBoolean(getString(R.string.eula_key), false)
        if (accepted) {
            return
        }
        if ("ZMS".equals("ZMS", ignoreCase = true)) {
            val bundle = Bundle()
            bundle.putString("Version", getString(R.string.eula_key))
            openEulaDialog(bundle)
        } else {
            Utils.setBoolean(getString(R.string.eula_key), true)
        }
    }

    /**
     * Both dialogs are non-cancelable, so the user must accept or decline. Accepting stores the
     * flag and sends a "EULA" event with Decision 1. Declining asks for confirmation: "read again"
     * reopens this dialog with the same bundle, and "close app" sends Decision 0 and goes back.
     */
    fun openEulaDialog(bundle: Bundle) {
        MaterialDialog(this).show {
            title(R.string.eula_title)
            message(R.string.eula_text)
            positiveButton(R.string.accept) {
                Utils.setBoolean(getString(R.string.eula_key), true)
                // The same bundle travels through every reopen, so each decision overwrites the
                // previous "Decision" value before the event is sent.
                bundle.putInt("Decision", 1)
                App.sendEvent("EULA", "Result", bundle)
            }
            negativeButton(R.string.decline) {
                MaterialDialog(this@ProtectionActivity).show {
                    title(R.string.are_you_sure)
                    message(R.string.eula_warning)
                    positiveButton(R.string.read_again) {
                        openEulaDialog(bundle)
                    }
                    negativeButton(R.string.close_app) {
                        Toast.makeText(applicationContext, getString(R.string.come_back), Toast.LENGTH_SHORT).show()
                        bundle.putInt("Decision", 0)
                        App.sendEvent("EULA", "Result", bundle)
                        this@ProtectionActivity.onBackPressed()
                    }
                    cancelable(false)
                }
            }
            cancelable(false)
        }
    }

    /**
     * The app name comes from the label resource, or from the non-localized label when labelRes is
     * 0. It fills the dialog message and the toast that tells the user which entry to switch on.
     */
    private fun navigateToAccessibilitySettings(navigateAccessibilityDialogListener: NavigateAccessibilityDialogListener) {
        val labelRes = applicationInfo.labelRes
        val appName: String
        appName = if (labelRes == 0) applicationInfo.nonLocalizedLabel.toString() else getString(labelRes)

        MaterialDialog(this).show {
            title(R.string.title_web_protection_accessibility_settings)
            message(text = String.format(getString(R.string.message_web_protection_accessibility_settings), appName))
            positiveButton(R.string.ok) {
                navigateAccessibilityDialogListener.navigateToAccessibilitySettingsDialogEvent()
                Toast.makeText(applicationContext, getString(R.string.toast_web_protection_accessibility_settings) + " " + appName, Toast.LENGTH_LONG).show()
                // Opens the system accessibility settings screen. Any exception from
                // startActivity, for example when no activity can handle the intent, is caught and
                // only printed.
                val intent = Intent("android.settings.ACCESSIBILITY_SETTINGS")
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            negativeButton(R.string.later)
        }
    }

    /**
     * Starts the service only when both stored flags allow it and the device runs API 26 or
     * higher. Below that level this method does nothing.
     */
    fun enableRealTimeProtection(context: Context) {

        if (!canEnableRTP()) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(Intent(context, PackageChangeObserver::class.java))
        }

    }

    /**
     * Stops the PackageChangeObserver service.
     */
    fun disableRealTimeProtection(context: Context) {
        context.stopService(Intent(context, PackageChangeObserver::class.java))
    }

    /**
     * Needs both the user's "realtime_protection" choice and the "prealtime" flag. If either is
     * false or missing, the reason is logged and false is returned.
     */
    private fun canEnableRTP() : Boolean {
        val userEnabledRTP = Utils.getBoolean("realtime_protection", false)
        if (!userEnabledRTP) {
            Log.e("RTPUtils", "User realtime protection is not enabled.")
            return false
        }
        val premiumEnabledRTP = Utils.getBoolean("prealtime", false)
        if (!premiumEnabledRTP) {
            Log.e("RTPUtils", "Premium features are not enabled.")
            return false
        }
        return true
    }

    /**
     * On API 23 and above this returns whether the app may draw overlays. Older versions always
     * return true.
     */
    fun checkRTPPermission(context: Context): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            android.provider.Settings.canDrawOverlays(context)
        } else {
            //TODO: do something for less than android version M
            true
        }
    }

    /**
     * When enabling without overlay permission, both switches are turned off and a permission
     * dialog is shown. The method then returns without saving anything. Disabling never needs the
     * permission.
     */
    fun handleRealTimeProtection(switchButtonViewCarousel: SwitchButton, switchButtonViewDashboard: SwitchButton, isChecked: Boolean) {
        if (!checkRTPPermission(this) && isChecked) {
            switchButtonViewCarousel.setChecked(false)
            switchButtonViewDashboard.setChecked(false)

            MaterialDialog(this).show {
                title(R.string.permission_needed)
                message(R.string.alert_permission_text)
                // The overlay permission screen is opened for this package only, and its result
                // comes back with request code PERMISSION_CODE_ACTION_MANAGE_OVERLAY.
                positiveButton(R.string.permission_positive_button) { dialog ->
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    // Opens the overlay permission screen for this package only. The result comes
                    // back with request code PERMISSION_CODE_ACTION_MANAGE_OVERLAY.
                    startActivityForResult(intent, Constants.PERMISSION_CODE_ACTION_MANAGE_OVERLAY)
                }
                negativeButton(R.string.alert_permission_negative_button) { dialog ->
                    dialog.dismiss()
                }
            }

            return
        }

        // The choice must be saved before enableRealTimeProtection, because canEnableRTP reads it
        // back. For example, isChecked true with "prealtime" false saves true and turns both
        // switches on, but does not start the service.
        Utils.setBoolean("realtime_protection", isChecked)
        if (isChecked) {
            switchButtonViewCarousel.setChecked(true)
            switchButtonViewDashboard.setChecked(true)
            enableRealTimeProtection(this)
        } else {
            switchButtonViewCarousel.setChecked(false)
            switchButtonViewDashboard.setChecked(false)
            disableRealTimeProtection(this)
        }

    }


    /**
     * Single-switch variant that reads the requested state from the switch itself. When permission
     * is missing, toggle() flips the switch back off before the permission dialog is shown.
     */
    fun handleRealTimeProtection(switchButtonView: SwitchButton) {
        if (!checkRTPPermission(this) && switchButtonView.isChecked()) {
            switchButtonView.toggle()

            MaterialDialog(this).show {
                title(R.string.permission_needed)
                message(R.string.alert_permission_text)
                positiveButton(R.string.permission_positive_button) { dialog ->
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    startActivityForResult(intent, Constants.PERMISSION_CODE_ACTION_MANAGE_OVERLAY)
                }
                negativeButton(R.string.alert_permission_negative_button) { dialog ->
                    dialog.dismiss()
                }
            }

            return
        }

        // The switch's current state is saved first, so canEnableRTP sees it when protection is
        // enabled.
        Utils.setBoolean("realtime_protection", switchButtonView.isChecked())
        if (switchButtonView.isChecked()) {
            enableRealTimeProtection(this)
        } else {
            disableRealTimeProtection(this)
        }
    }

}
