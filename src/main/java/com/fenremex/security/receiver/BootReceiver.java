/*
 * Restores the app's background state when its broadcast arrives, running these steps in order. It
 * first starts a license check if the last one is over a day old and a key is stored. It then
 * reschedules the daily alarm and shows the persistent notification. Next it restarts real-time
 * protection when allowed, and finally it runs LicenseChecker when a check is due.
 */
package com.fenremex.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenremex.msecurity.R;
import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.SettingsStore;

import zms.LicenseCheckTask;
import zms.license.LicenseChecker;

public class BootReceiver extends BroadcastReceiver{

    /**
     * Protection starts only when prealtime, realtime_protection and the EULA acceptance are all
     * true.
     */
    private void startProtectionIfEnabled(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        boolean protectionEnabled = settings.
                getBoolean("realtime_protection", false);
        boolean protectionPreference = settings.
                getBoolean("prealtime", false);
        boolean eula = settings.
                getBoolean(context.getString(R.string.eula_key), false);

        if (protectionPreference) {
            if (protectionEnabled) {
                if (eula) {
                    AppUtils.startProtection(context, 0);
                }
            }
        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsStore settings = SettingsStore.getInstance(context);
        // With no stored timestamp the default is now, so the gap is zero and no check runs until
        // last_license_check has been stored.
        Long lastLicChecked = settings.getLong("last_license_check", System.currentTimeMillis()) / 1000;
        String licKey = settings.getString("license", "").trim();

        // The check runs when the last one is more than 86400 seconds (one day) old and a key is
        // stored; the timestamp is written right after the task starts, whatever the task's
        // outcome.
        if (((System.currentTimeMillis() / 1000) - lastLicChecked) > 86400 &&
                !licKey.equals("")) {
            new LicenseCheckTask(context, licKey).execute();
            settings.putLong("last_license_check", System.currentTimeMillis());
        }

        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.scheduleDailyAlarm(context);

        NotificationUi ui = new NotificationUi(context);
        ui.show();

        startProtectionIfEnabled(context);

        LicenseChecker lc = new LicenseChecker(context);
        if (lc.isCheckDue()) {
            try {
                // Pauses 100 ms before performCheck; an interruption is printed and the check
                // still runs.
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lc.performCheck();
        }
    }

}
