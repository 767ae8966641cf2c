/*
 * Watches accessibility events from the packages that Browser lists as supported and treats the
 * text of each event source as a possible URL. onServiceConnected must run first, because it
 * initialises the lateinit helpers, registers with the EventBus, narrows the packages, event types
 * and flags the service receives, and hands the service to WebProtection. onAccessibilityEvent
 * then filters the events. When the base URL changes, it either passes an action URL to
 * ActionLogic or starts UrlLogic analysis on GlobalScope. lastScannedUrl carries the last accepted
 * text from one event to the next.
 */
package com.fenremex.msecurity.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import com.fenremex.msecurity.App
import com.fenremex.msecurity.service.notification.webprotection.NotificationWebProtection
import com.fenremex.msecurity.service.notification.webprotection.NotificationWebProtectionImpl
import com.fenremex.msecurity.service.webprotection.Browser
import com.fenremex.msecurity.service.webprotection.Events
import com.fenremex.msecurity.service.webprotection.WebProtection
import com.fenremex.msecurity.service.webprotection.logic.ActionLogic
import com.fenremex.msecurity.service.webprotection.logic.UrlLogic
import com.fenremex.msecurity.util.UrlUtils
import com.fenremex.msecurity.util.Utils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WebProtectionAccessibilityService : AccessibilityService() {
    /**
     * Raw source text of the last accepted URL; empty means none yet, and it is cleared whenever
     * protection is not running.
     */
    private var lastScannedUrl = ""

    private lateinit var browser: Browser
    private lateinit var actionLogic: ActionLogic
    private lateinit var urlLogic: UrlLogic
    private lateinit var webProtection: WebProtection
    private lateinit var eventBus: EventBus

    private var notificationWebProtection: NotificationWebProtection? = null

    /**
     * Must be set before showNotification, which force-unwraps it.
     */
    var packageInUse: String? = null

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Synchronized
    fun stop() {
        // Passing true also removes the foreground notification.
        stopForeground(true)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()

        this.eventBus = EventBus.getDefault()
        if (!eventBus.isRegistered(this)) {
            this.eventBus.register(this)
        }

        webProtection = WebProtection.getInstance(applicationContext)
        actionLogic = ActionLogic(applicationContext)
        urlLogic = UrlLogic(applicationContext, actionLogic)
        browser = Browser.getInstance(applicationContext)

        eventBus.post(Events().ServiceConnectedEvent())

        // Edits the info the service currently has and assigns it back below so the new settings
        // take effect.
        val serviceInfo = serviceInfo
        // Only events from these packages are delivered to the service.
        serviceInfo.packageNames = browser.supportedBrowsers.toTypedArray()
        // TYPE_WINDOWS_CHANGED is requested only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            serviceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED or
                AccessibilityEvent.TYPE_WINDOWS_CHANGED
        } else {
            serviceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                    AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Replaces any existing flags, so nodes report their view resource ids.
            serviceInfo.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
        }

        this.serviceInfo = serviceInfo

        // Done last, after every lateinit field has been set.
        webProtection.setWebProtectionAccessibilityService(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val source = event.source

        // The foreground package is handed to Browser before any filtering, so this happens even
        // while protection is off.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            eventBus.post(
                Events().WebProtectionStartedEvent(
                    applicationContext,
                    event.packageName.toString(),
                    System.currentTimeMillis()
                )
            )
            browser.setBrowser(event.packageName.toString())
        }

        // Clearing here means the first URL seen after protection resumes is only stored, not
        // analysed.
        if (!webProtection.isRunning(applicationContext)) {
            lastScannedUrl = ""
            return
        }

        if (!browser.isSupported()) {
            return
        }

        if (source == null || source.text == null) {
            return
        }

        // Only text changes, text selection changes and content changes get past this check;
        // window state and windows-changed events stop here.
        if ((
            (event.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) &&
                (event.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED)
            ) &&
            (event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        ) {
            return
        }

        val url: String = source.text.toString()
        val normalizedUrl = UrlUtils.normalizeURL(url)
        val baseUrl = UrlUtils.getBaseUrl(normalizedUrl)

        // The first URL seen is only stored. Later, if getBaseUrl gives the same value for the old
        // and new text (for example two paths on one host), the event is ignored and
        // lastScannedUrl keeps its old value.
        if (lastScannedUrl == "") {
            lastScannedUrl = url
        } else if (UrlUtils.getBaseUrl(lastScannedUrl) != baseUrl) {
            // Action URLs are tested first, so text that matches both checks goes to ActionLogic.
            if (UrlUtils.isAction(url)) {
                actionLogic.takeAction(url)
            } else if (UrlUtils.isUrl(url)) {
                // Analysis runs off the accessibility event thread. The previous URL is read here,
                // before lastScannedUrl is set to this one below.
                val previousUrl = lastScannedUrl
                GlobalScope.launch {
                    urlLogic.analyzeUrl(url, previousUrl)
                }
            } else {
                // Text that is neither an action nor a URL leaves lastScannedUrl unchanged, so the
                // next URL is still compared with the last real one.
                return
            }

            lastScannedUrl = url
        }
    }

    override fun onInterrupt() {}

    @Subscribe
    fun onServiceConnectedEvent(@Suppress("UNUSED_PARAMETER") event: Events.ServiceConnectedEvent) {
        // Runs when onServiceConnected posts its event; with EventBus's default posting thread
        // mode, this runs inside that post call and reports this package and the device name
        // through App.sendEvent.
        val bundle = Bundle()
        bundle.putString("PackageName", packageName)
        bundle.putString("DeviceName", Utils.getDeviceName())
        App.sendEvent("WP_User", "Active", bundle)
    }

    fun showNotification() {
        // Each call creates a new notification object and replaces the reference that
        // unSetNotification uses.
        notificationWebProtection = NotificationWebProtectionImpl(this)
        notificationWebProtection!!.setNotification(packageInUse!!)
    }

    fun unSetNotification() {
        // Does nothing if showNotification was never called.
        notificationWebProtection?.unSetNotification()
    }
}
