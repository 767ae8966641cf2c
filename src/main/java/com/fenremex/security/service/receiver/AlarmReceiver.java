/*
 * Schedules a roughly daily wake-up broadcast to itself and, on each one, logs a User Active
 * analytics event describing the protection state; it may then start an update. scheduleDailyAlarm
 * also enables BootReceiver, which calls scheduleDailyAlarm again from its own onReceive.
 * onReceive builds the whole bundle and logs it before the auto-update check, so the event is sent
 * even when updates are off.
 */
package com.fenremex.security.service.receiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.android.billingclient.api.h_2;
import com.fenremex.security.Application;
import com.fenremex.security.listener.UpdateListener;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.util.Prefs;
import com.fenremex.security.service.helper.update.UpdateChecker;
import com.fenremex.security.service.task.UpdateTask;

import licensing.billing.BillingManager;
import licensing.billing.keys.LicenseStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Only the hour is set, so the minutes and seconds keep their current values. Called at
     * 14:25:10, the first alarm is tomorrow at 08:25:10, because today's 08:25:10 has passed. The
     * same request code and intent give the same PendingIntent, so calling this again replaces the
     * earlier alarm rather than adding a second one.
     */
    public void scheduleDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);

        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        // Inexact repeating lets the system batch the alarm, so it may fire some time after the
        // set moment.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getApplicationContext().getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String status;
        int dbVersion;
        String type;
        String premiumType = "";

        // Dividing by 1000 means any stored scan_time under one second, including the default 0,
        // counts as never scanned.
        if ((Prefs.get("scan_time", 0L) / 1000) == 0) {
            status = "NeedToBeScanned";
        } else if (Prefs.get("threats_left", 0L) == 0) {
            status = "Safe";
        } else {
            status = "Malicious";
        }

        // Any engine failure is reported as DB version 0.
        try {
            dbVersion = AvEngine.getInstance().getVersion();
        } catch (Exception e) {
            e.printStackTrace();
            dbVersion = 0;
        }

        try {
            // This needs an Activity. When context is not one, the cast throws and type becomes
            // Unknown, which is reported below as Free.
            final BillingManager billingClient = new BillingManager((Activity) context, new BillingManager.Listener() {
                @Override
                public void onPurchasesUpdated(List<h_2> purchases) {
                }

                @Override
                public void onBillingClientSetupFinished() {
                }
            });
            // Checked in order: a purchase wins, then a LicenseStatus of 0 means Free, and any
            // other status counts as licensed premium.
            if (billingClient.isPremium()) {
                type = "Premium";
                premiumType = "Paid";
            } else if (LicenseStatus.get() == 0) {
                type = "Free";
            } else {
                type = "Premium";
                premiumType = "Licensed";
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            type = "Unknown";
        }

        int webProtection, mobileUpdates, realtimeProtection, antiKeylogger;

        webProtection = Prefs.get("web_protection", false) ? 1 : 0;
        mobileUpdates = Prefs.get("mobile_updates", false) ? 1 : 0;
        realtimeProtection = Prefs.get("realtime_protection", false) ? 1 : 0;
        antiKeylogger = Prefs.get("anti_keylogger", false) ? 1 : 0;

        long installationDate = Prefs.get("install_date", 0L);

        final Bundle params = new Bundle();
        params.putString("Status", status);
        params.putInt("DBVersion", dbVersion);
        params.putInt("WebProtection", webProtection);
        params.putInt("MobileUpdate", mobileUpdates);
        params.putInt("RealTimeProtection", realtimeProtection);
        params.putInt("AntiKeyloger", antiKeylogger);
        // Whole days since install, truncated, so 36 hours gives 1. With no install_date stored,
        // the default 0 makes this the number of days since the epoch.
        params.putLong("UsageDays", TimeUnit.DAYS.convert(new Date().getTime() - installationDate, TimeUnit.MILLISECONDS));

        if (type.equalsIgnoreCase("Premium")) {
            params.putString("Type", "Premium");
            params.putString("PremiumType", premiumType);

        } else {
            params.putString("Type", "Free");
        }

        Application.logEventWithBundle("User", "Active", params);

        // Only the update depends on pautoupdate.
        if (!Prefs.get("pautoupdate", false)) {
            return;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean mobileAutoUpdateEnabled = Prefs.get("mobile_updates", false);

        UpdateListener listener = new UpdateListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onUpdateFinished() {
                // After a finished update, UpdateChecker runs against the receiver's context.
                UpdateChecker checker = new UpdateChecker();
                checker.attach(context);
                checker.start();
            }

            @Override
            public void onUpdateFailed() {
            }

            @Override
            public void onUpToDate() {
            }
        };

        // Wi-Fi takes priority and passes true. On mobile data the mobile_updates preference is
        // passed instead, and with neither connected no update runs.
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            new UpdateTask(listener, true, 0).execute();
        } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
            new UpdateTask(listener, mobileAutoUpdateEnabled, 0).execute();
        }
    }
}
