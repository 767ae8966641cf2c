/*
 * Relays the package-in-use broadcast into the shared AppMonitor and into stored prefs. register
 * and unregister track a registered flag so the receiver is added or removed only once. On each
 * broadcast, onReceive either stops monitoring and marks web protection paused, or re-enables the
 * ProtectionController and clears the pause. It then shows the monitor's notification if more than
 * a day has passed since the last one.
 */
package com.fenremex.security.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenremex.security.protection.ProtectionController;
import com.fenremex.security.util.Prefs;

import monitor.task.core.AppMonitor;

import java.util.concurrent.TimeUnit;

public class WebProtectionReceiver extends BroadcastReceiver {
    /**
     * Only its setEnabled is called, with the enabled value captured at construction, when the
     * monitor is not running.
     */
    private ProtectionController listener;
    private boolean enabled;
    private String packageName;
    private boolean registered;

    public WebProtectionReceiver(ProtectionController listener, boolean enabled) {
        this.listener = listener;
        this.enabled = enabled;
    }

    private boolean unregisterSelf(Context context) {
        if (registered) context.unregisterReceiver(this);
        registered = false;
        return true;
    }

    public Intent register(Context context, IntentFilter filter) {
        try {
            // A second call returns null without registering again.
            return !registered ? context.registerReceiver(this, filter) : null;
        } finally {
            // This runs in finally, so the flag is set even if registerReceiver throws.
            registered = true;
        }
    }

    public boolean unregister(Context context) {
        // Returns false without touching the context when not registered.
        return registered && unregisterSelf(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        packageName = intent.getStringExtra("packageInUse");

        final AppMonitor appMonitor = AppMonitor.getInstance(context.getApplicationContext());
        if(appMonitor.getTaskInfo() != null)
            appMonitor.getTaskInfo().packageInUse = intent.getStringExtra("packageInUse");

        long currentTime = intent.getLongExtra("time", 0);
        long lastNotifyTime = Prefs.getLong("notif_last_wp", 0L);

        // Despite the name, this is true when Prefs.isAllowed rejects the package, and that branch
        // stops monitoring.
        final boolean inWhiteList = !Prefs.isAllowed(this.packageName);
        if (inWhiteList) {
            appMonitor.stopMonitoring(context);
            Prefs.putBoolean("wp_paused", true);
            return;
        }

        if(!appMonitor.isRunning(context)) listener.setEnabled(enabled);
        Prefs.putBoolean("wp_paused", false);

        // Notify at most once a day
        if(currentTime - lastNotifyTime > TimeUnit.DAYS.toMillis(1)) {
            if(appMonitor.getTaskInfo() != null) appMonitor.getTaskInfo().showNotification();
            Prefs.putLong("notif_last_wp", currentTime);
        }
    }
}
