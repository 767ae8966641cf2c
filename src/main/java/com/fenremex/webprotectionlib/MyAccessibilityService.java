/*
 * Watches Chrome's address bar through accessibility events and passes each newly seen domain or
 * URL to a checker. onServiceConnected registers with EventBus and creates the protection state
 * and both checkers, which the event handler relies on. It then limits events to Chrome and five
 * event types. Every window-state change is posted as a PackageInUseEvent with the current time. A
 * content change in an EditText or FrameLayout node is handled only when its normalized domain
 * differs from that of lastText. The text then goes to DomainBlocker or UrlChecker. The service
 * also posts a connected event to itself, which logs the package and device name to analytics.
 */
package com.fenremex.webprotectionlib;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fenremex.webprotectionlib.checker.DomainBlocker;
import com.fenremex.webprotectionlib.checker.UrlChecker;
import com.fenremex.webprotectionlib.util.Analytics;
import com.fenremex.webprotectionlib.util.DeviceInfo;
import com.fenremex.webprotectionlib.util.UrlUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyAccessibilityService extends AccessibilityService {

    private static final String TAG = "MyAccessibilityService";

    ProtectionState protectionState;
    UrlChecker urlChecker;
    DomainBlocker domainBlocker;
    /**
     * The previous address-bar text; empty means nothing has been seen yet.
     */
    String lastText = "";

    EventBus eventBus = EventBus.getDefault();

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent accessibilityEvent) {

        if (!protectionState.isProtectionEnabled()) {
            // Cleared so that, once protection is enabled again, the first text seeds it rather
            // than being checked.
            lastText = "";
            return;
        }

        final AccessibilityNodeInfo source = accessibilityEvent.getSource();

        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Posted before the source checks, so a package change is reported even when the event
            // carries no text.
            eventBus.post(new Events.PackageInUseEvent(accessibilityEvent.getPackageName().toString(), System.currentTimeMillis()));
        }

        if (source == null || source.getText() == null)
            return;


        switch (accessibilityEvent.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:

                // Only the address bar is of interest
                if (!source.getClassName().toString().contains("EditText") && !source.getClassName().toString().contains("FrameLayout"))
                    break;

                String text = source.getText().toString();
                String domain = UrlUtils.extractDomain(text);

                String normalizedDomain = UrlUtils.normalizeDomain(domain);


                // The first text only seeds the comparison and is not checked.
                if (lastText.equals("")) {
                    lastText = text;
                    return;
                }

                // The stored text is normalized directly, without the extractDomain step applied
                // to the new text.
                String lastDomain = UrlUtils.normalizeDomain(lastText);


                if (lastDomain.equals(normalizedDomain))
                    return;


                if (UrlUtils.isDomain(text)) {
                    domainBlocker.checkDomain(domain);
                } else if (UrlUtils.isUrl(text)) {
                    // The previous text is passed along with the new URL.
                    urlChecker.checkUrl(text, lastText);
                } else
                    return;

                lastText = text;
                break;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // The guard prevents a double-registration error if the service connects more than once.
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        protectionState= ProtectionState.getInstance(this);
        urlChecker = new UrlChecker(this);
        domainBlocker = new DomainBlocker(this);

        // This service's own subscriber below receives this event.
        eventBus.post(new Events.ServiceConnectedEvent());

        AccessibilityServiceInfo accessibilityServiceInfo = getServiceInfo();

        accessibilityServiceInfo.packageNames = new String[]{"com.android.chrome"};

        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED |
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED |
                AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;

        accessibilityServiceInfo.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;

        setServiceInfo(accessibilityServiceInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onServiceConnected.
        eventBus.unregister(this);
    }

    @Subscribe
    public void onServiceConnectedEvent(Events.ServiceConnectedEvent event) {
        Bundle params = new Bundle();
        params.putString("PackageName", getPackageName());
        params.putString("DeviceName", DeviceInfo.getDeviceName());
        Analytics.logEvent(this, "User", params);
    }
}
