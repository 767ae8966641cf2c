/*
 * On each broadcast it rechecks a stored license key at most once a day, reschedules the daily
 * alarm, runs BootHelper and restarts real-time protection when allowed. Only when the context is
 * an Activity does it also ask the billing client to reconnect.
 */
package com.fenremex.security.service.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.h_2;
import com.fenremex.msecurity.R;
import com.fenremex.security.service.helper.boot.BootHelper;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.Prefs;

import licensing.LicenseCheckTask;
import licensing.billing.BillingManager;
import licensing.listener.LicenseListener;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Real-time protection starts only if prealtime, realtime_protection and the EULA preference
     * are all true; if any is false it logs and returns.
     */
    private void startRealtimeProtection(Context context) {
        final boolean isRealTimeProtectionEnabled = Prefs.get("realtime_protection", false),
                      preRealTimeProtection = Prefs.get("prealtime", false),
                      isEulaAccepted = Prefs.get(context.getString(R.string.eula_key), false);

        if (!preRealTimeProtection || !isRealTimeProtectionEnabled || !isEulaAccepted) {
            Log.d(BootReceiver.class.getName(), context.getString(R.string.user_not_premium_or_doesnt_want_rtp));

            return;
        }

        AppUtils.startRealtimeService(context, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no last_license_check stored, the default is the current time. timeDiff is then
        // about 0, so no check runs until that preference exists.
        long lastCheckTime = Prefs.get("last_license_check", System.currentTimeMillis()) / 1000;
        String licenseKey = Prefs.get("license", "").trim();
        long timeDiff = (System.currentTimeMillis() / 1000) - lastCheckTime;

        LicenseListener licenseCallback = new LicenseListener() {
            @Override
            public void onLicenseChecked(String msg, int versionCode) {
                // The checked result replaces the stored license, and versionCode is stored as
                // license_last_time.
                Prefs.put("license", msg);
                Prefs.put("license_last_time", (long) versionCode);
            }

            @Override
            public void onError(int errorCode) {
            }
        };

        // 86400 seconds is one day, so a last check 90000 s ago with a non-blank key triggers a
        // new check. The timestamp is stored when the task starts, not when it succeeds.
        if (timeDiff > 86400 && !licenseKey.equals("")) {
            new LicenseCheckTask(context.getApplicationContext(), licenseKey, licenseCallback).execute();
            Prefs.put("last_license_check", System.currentTimeMillis());
        }

        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.scheduleDailyAlarm(context);

        BootHelper bootHelper = new BootHelper();
        bootHelper.attach(context);
        bootHelper.start();

        startRealtimeProtection(context);

        Activity activity;
        try {
            // When context is not an Activity the cast fails and the billing step is skipped.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            return;
        }

        BillingManager billingClient = new BillingManager(activity, new BillingManager.Listener() {
            @Override
            public void onPurchasesUpdated(List<h_2> purchases) {
            }

            @Override
            public void onBillingClientSetupFinished() {
            }
        });
        // If not yet connected, it waits 100 ms on the calling thread, then asks the billing
        // client to reconnect.
        if (billingClient.getState() != billingClient.getConnectedState()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            billingClient.reconnect();
        }
    }
}
