/*
 * Watches accessibility events from the apps that AppFilter lists and sends text typed or shown
 * there to URL and content checks. onServiceConnected must run first: it builds the shared
 * AppMonitor, AppFilter, AlertSender and ContentChecker and narrows the event subscription.
 * onAccessibilityEvent then reports foreground-app changes on the EventBus and passes changed text
 * on to a checker. lastText holds the last text that was checked, so that text which has not
 * changed is not checked again. startWatching and stopWatching separately drive a ServiceCore for
 * targetPackage.
 */
package com.fenremex.webprotectionlib.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.webprotectionlib.service.core.DefaultServiceCore;
import com.fenremex.webprotectionlib.service.core.ServiceCore;
import com.fenremex.webprotectionlib.utils.AnalyticsUtils;
import com.fenremex.webprotectionlib.utils.DeviceUtils;
import com.fenremex.webprotectionlib.utils.ForegroundAppEvent;
import com.fenremex.webprotectionlib.utils.ServiceConnectedEvent;
import com.fenremex.webprotectionlib.utils.UrlUtils;

import protection.web.engine.AppMonitor;
import protection.web.engine.checker.AlertSender;
import protection.web.engine.checker.ContentChecker;
import protection.web.engine.filter.AppFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    public String targetPackage;
    private AppMonitor appMonitor;
    private AppFilter appFilter;
    private EventBus eventBus;
    private ServiceCore serviceCore;
    private AlertSender alertSender;
    private ContentChecker contentChecker;
    /**
     * Holds the text from the last check. An empty value means there is no baseline yet, so the
     * next text only becomes the baseline.
     */
    private String lastText = "";
    private FirebaseAnalytics analytics;

    /**
     * Each call builds a fresh DefaultServiceCore. targetPackage must be set before this runs,
     * because its current value is what start receives.
     */
    public void startWatching() {
        serviceCore = new DefaultServiceCore();
        serviceCore.attach(this);
        serviceCore.start(targetPackage);
    }

    public synchronized void stopForegroundMode() {
        stopForeground(true);
    }

    public void stopWatching() {
        if (serviceCore != null) {
            serviceCore.stop();
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        final AccessibilityNodeInfo source = event.getSource();

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Foreground tracking happens before the protection check below, so ForegroundAppEvent
            // and the filter's current package stay current even while protection is off.
            eventBus.post(new ForegroundAppEvent(getApplicationContext(), event.getPackageName().toString(), System.currentTimeMillis()));
            appFilter.setCurrentPackage(event.getPackageName().toString());
        }
        if (!appMonitor.isProtectionEnabled(getApplicationContext())) {
            // Clearing the baseline means that, once protection is turned back on, the first text
            // seen is stored rather than compared against text from before.
            lastText = "";
            return;
        }
        if (!appFilter.isMonitoredApp()) {
            return;
        }
        if (source == null || source.getText() == null) {
            return;
        }
        // Only the three text or content event types reach the checkers. The other subscribed
        // types stop here after the foreground tracking above.
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && event.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            return;
        }
        if (source.getParent() == null) {
            return;
        }
        // Text is checked only when the parent has a class name that does not contain "view.View".
        // A null parent class name also skips the check.
        if (source.getParent().getClassName() != null && !source.getParent().getClassName().toString().contains("view.View")) {
            String text = source.getText().toString();
            String url = UrlUtils.extractUrl(text);
            String normalizedUrl = UrlUtils.normalize(url);

            // The first text after a reset only seeds lastText. For example, the first "exa"
            // becomes the baseline, and the next change is compared with it.
            if (lastText.equals("")) {
                lastText = text;
                return;
            }

            // Skip when the normalized text has not changed
            String normalizedLastText = UrlUtils.normalize(lastText);
            if (normalizedLastText.equals(normalizedUrl)) {
                return;
            }

            // Text that is a URL goes to the URL check. Other text goes to the content check only
            // if it has checkable content. Text that is neither returns without updating lastText,
            // so the old baseline stays.
            if (UrlUtils.isUrl(text)) {
                alertSender.checkUrl(url);
            } else if (UrlUtils.hasCheckableContent(text)) {
                contentChecker.checkText(text, lastText);
            } else {
                return;
            }

            lastText = text;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the default bus, matching the registration in onServiceConnected.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Must run before any event is handled, because onAccessibilityEvent uses eventBus, appMonitor
     * and appFilter without null checks.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        eventBus = EventBus.getDefault();
        // The isRegistered check prevents a duplicate registration if the service connects again;
        // EventBus rejects registering the same subscriber twice.
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        appMonitor = AppMonitor.getInstance(getApplicationContext());
        // analytics is set before the post below. Delivery runs on the posting thread by default,
        // so onServiceConnectedEvent needs analytics to be ready at that point.
        analytics = appMonitor.getAnalytics();
        alertSender = new AlertSender(getApplicationContext(), analytics);
        contentChecker = new ContentChecker(getApplicationContext(), alertSender, analytics);
        appFilter = AppFilter.getInstance(getApplicationContext());
        eventBus.post(new ServiceConnectedEvent());

        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        // Limits events to the packages that AppFilter lists.
        serviceInfo.packageNames = appFilter.getPackageNames();
        // TYPE_WINDOWS_CHANGED exists only from Lollipop onward, so older versions subscribe to
        // the other four types only.
        serviceInfo.eventTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? (AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED | AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED)
                : (AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED | AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Replaces any flags already set in serviceInfo with view-ID reporting, which is
            // available from API 18.
            serviceInfo.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        }

        setServiceInfo(serviceInfo);

        appMonitor.setService(this);
    }

    /**
     * Receives the ServiceConnectedEvent that this same service posts in onServiceConnected, and
     * logs a "User" event with the app package and device name.
     */
    @Subscribe
    public void onServiceConnectedEvent(ServiceConnectedEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("PackageName", getPackageName());
        bundle.putString("DeviceName", DeviceUtils.getDeviceName());

        AnalyticsUtils.logEvent(analytics, "User", bundle);
    }
}
