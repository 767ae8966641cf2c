/*
 * Runs each time the daily alarm fires: it reports a usage snapshot to Firebase Analytics, then
 * starts an UpdateTask over whichever network is connected if automatic updates are on. onReceive
 * builds the event from scan, threat, license and protection values in SettingsStore. It logs the
 * event before it checks the update preference, so analytics are sent even when updates are off.
 * scheduleDailyAlarm registers this receiver with AlarmManager for an inexact daily wake-up and
 * enables BootReceiver.
 */
package com.fenremex.security.receiver;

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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.update.UpdateTask;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.SettingsStore;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import zms.LicenseActivity;
import zms.license.LicenseChecker;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        FirebaseAnalytics analytics = ((AnalyticsApplication) c.
                getApplicationContext()).getFirebaseAnalytics();

        SettingsStore settings = SettingsStore.getInstance(c);
        String status, type, premiumType="";

        // scan_time is divided by 1000 before the zero test, so any stored value under 1000,
        // including the default 0, counts as never scanned; otherwise threats_left picks Safe (0)
        // or Malicious (anything else).
        if((settings.getLong("scan_time", 0) / 1000) == 0) {
            status = "NeedToBeScanned";
        } else {
            if(settings.getLong("threats_left", 0) == 0) {
                status = "Safe";
            } else {
                status = "Malicious";
            }
        }

        int dbVersion = 0;
        // dbVersion stays 0 if AvEngine cannot be obtained or throws, so the event is still
        // logged.
        try {
            dbVersion = AvEngine.getInstance(c).getDatabaseVersion();
        } catch (Exception e) {
        }

        // A licenseExpiry other than -1 marks a paid premium user and takes precedence; otherwise
        // a non-zero getLicenseStatus marks a licensed premium user, and everything else is Free.
        if (LicenseChecker.licenseExpiry != -1) {
            type = "Premium";
            premiumType="Paid";
        } else {
            if (LicenseActivity.getLicenseStatus(c) != 0) {
                type = "Premium";
                premiumType="Licensed";
            } else {
                type = "Free";
            }
        }

        int web = settings.getBoolean("web_protection", false) ? 1 : 0;
        int mobile = settings.getBoolean("mobile_updates", false) ? 1 : 0;
        int realtime = settings.getBoolean("realtime_protection", false) ? 1 : 0;
        int keylogger = settings.getBoolean("anti_keylogger", false) ? 1 : 0;
        long installDate = settings.getLong("install_date", 0);

        Bundle params = new Bundle();
        params.putString("Status", status);
        params.putInt("DBVersion", dbVersion);
        params.putInt("WebProtection", web);
        params.putInt("MobileUpdate", mobile);
        params.putInt("RealTimeProtection", realtime);
        params.putInt("AntiKeyloger", keylogger);
        // Whole days since install, truncated: 36 hours elapsed gives 1. With no install_date
        // stored, the default 0 makes this the day count since the epoch.
        params.putLong("UsageDays", TimeUnit.DAYS
                .convert((new Date().getTime() - installDate), TimeUnit.MILLISECONDS));
        // PremiumType is added only for premium users, so free events carry Type alone.
        if (type.equalsIgnoreCase("Premium")) {
            params.putString("Type", type);
            params.putString("PremiumType", premiumType);
        } else {
            params.putString("Type", type);
        }

        AnalyticsApplication.logEvent(c, analytics, "User", "Active", params);

        // Updates run only when pautoupdate is on; the analytics event above is sent either way.
        if (!settings.getBoolean("pautoupdate", false)) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) c.
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobileUpdatesAllowed = settings.getBoolean("mobile_updates", false);

        boolean isWifiConn = false;

        boolean canUpdate = false;

        // Update over wifi if it is connected, otherwise over a connected mobile network
        if (wifiNetwork != null) {
            isWifiConn = wifiNetwork.isConnected();
            // The Wi-Fi path always passes true to UpdateTask, while the mobile path passes the
            // mobile_updates setting instead.
            if (isWifiConn)
                new UpdateTask(true).execute(c);
        }

        // Mobile is tried only when Wi-Fi is absent or disconnected, so at most one UpdateTask
        // starts per alarm.
        if (!isWifiConn && mobileNetwork != null) {
            canUpdate = mobileNetwork.isConnected();
            if(canUpdate)
                new UpdateTask(mobileUpdatesAllowed).execute(c);
        }
    }

    public void scheduleDailyAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, AlarmReceiver.class);
        // Request code 0, the same intent and no flags yield an equal PendingIntent on every call,
        // so calling this again replaces the existing alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        // Both sides are string literals that differ, so this is false and the hour is set to 8;
        // minutes and seconds keep the current time's values.
        if("zms".equalsIgnoreCase("LICENSED")) {
            calendar.set(Calendar.HOUR_OF_DAY, 11);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 8);
        }

        // If today's trigger time has passed, the first alarm moves to tomorrow: at 14:20 the
        // calendar becomes 08:20 today, which is earlier, so it fires tomorrow at 08:20.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        // Inexact repeating lets the system batch the wake-up, so delivery can drift from the
        // requested time.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);

        // BootReceiver is enabled with DONT_KILL_APP, so the app process is not stopped for the
        // change, and the receiver stays enabled for later restarts.
        ComponentName receiver = new ComponentName(c, BootReceiver.class);
        c.getPackageManager().setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
