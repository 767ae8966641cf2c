/*
 * On a package broadcast, it resolves the package's label and APK path, but only when prealtime,
 * realtime_protection and the EULA preference are all true. It may flag the package as a keyboard
 * or default SMS app, then binds to ScanService. Once connected it stops any running scan service,
 * unbinds, and starts ScanService with a single-app ScanObjectImpl and the app's label. The
 * binding exists only to reach LocalBinder for that stop.
 */
package com.fenremex.security.service.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.fenremex.msecurity.R;
import com.fenremex.security.model.AppInfo;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.scan.ScanObjectImpl;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.Prefs;
import com.fenremex.security.service.ScanService;

import java.util.ArrayList;
import java.util.List;

public class PackageInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final boolean isRealTimeProtectionEnabled = Prefs.get("realtime_protection", false),
                      preRealTimeProtection = Prefs.get("prealtime", false),
                      preAntiKeylogger = Prefs.get("pantikeylogger", false),
                      isAntiKeyloggerEnabled = Prefs.get("anti_keylogger", false),
                      isEulaAccepted = Prefs.get(context.getString(R.string.eula_key), false);

        if (!preRealTimeProtection || !isRealTimeProtectionEnabled || !isEulaAccepted) {
            Log.d(PackageInstallReceiver.class.getName(),
                    context.getString(R.string.user_not_premium_or_doesnt_want_rtp_or_accept_eula));

            return;
        }

        final String packageName;

        // The data URI has the form package:name, so its scheme-specific part is the package name.
        // The empty fallback makes the lookup below fail and return.
        if (intent.getData().getEncodedSchemeSpecificPart() != null) {
            packageName = intent.getData().getEncodedSchemeSpecificPart();
        } else {
            Log.d(PackageInstallReceiver.class.getName(), "intent get encoded scheme specific part is null");
            packageName = "";
        }

        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        final String appName = pm.getApplicationLabel(ai).toString();
        final String sourceDir = ai.sourceDir;
        boolean isKeyboardOrSms = false;

        // Keyboard and SMS detection runs only when both anti-keylogger preferences are true;
        // otherwise the flag stays false.
        if (preAntiKeylogger && isAntiKeyloggerEnabled) {
            List<String> keyboards = new ArrayList<>();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            try {
                // Blocks the receiving thread for one second before the input method list is read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Collect non-system keyboards and the non-system default SMS app
            if (imm != null) {
                for (InputMethodInfo keyboard : imm.getInputMethodList()) {
                    try {
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(keyboard.getPackageName(), PackageManager.GET_META_DATA);

                        // FLAG_SYSTEM is bit 0, so the masked value is 0 or 1, and != 1 keeps
                        // packages without the system flag. A keyboard whose package info cannot
                        // be found is added as well.
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                            keyboards.add(keyboard.getPackageName());
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        keyboards.add(keyboard.getPackageName());
                    }
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // The default SMS query needs KitKat or later, and its result joins the same
                    // list as the keyboards.
                    String defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(defaultSms, PackageManager.GET_META_DATA);

                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                        keyboards.add(defaultSms);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The installed package is flagged if it matches any collected keyboard or the SMS
            // app.
            if (keyboards.contains(packageName)) {
                isKeyboardOrSms = true;
            }
        }


        // Copied to a final variable so the anonymous ServiceConnection can capture it.
        final boolean finalIsKeyboardOrSms = isKeyboardOrSms;

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Intent scanService = new Intent(context, ScanService.class);
                ScanService.LocalBinder binder = (ScanService.LocalBinder) service;

                // A scan service that is already running is stopped by intent before the new scan
                // request is sent.
                if (binder.isRunning()) {
                    binder.stopServiceIntent(scanService);

                }
                // Unbinds right away; the scan itself is driven by startService below.
                context.getApplicationContext().unbindService(this);

                AppInfo appInfo = new AppInfo(sourceDir, packageName, finalIsKeyboardOrSms);
                ScanObjectImpl scanObject = null;

                try {
                    // An engine failure abandons the scan of this package.
                    scanObject = new ScanObjectImpl(context, AvEngine.getInstance(), appInfo);
                } catch (EngineException e) {
                    e.printStackTrace();
                    return;
                }

                scanService.putExtra("appname", appName);
                scanService.putExtra("scan_object", scanObject);

                // onStartCommand reads scan_object and, for auto scans, appname from these extras.
                context.startService(scanService);
            }


            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

        };
        // BIND_AUTO_CREATE creates ScanService if needed, so its onCreate has run before
        // onServiceConnected delivers the binder.
        context.getApplicationContext().bindService(new Intent(context, ScanService.class), connection, Context.BIND_AUTO_CREATE);
    }
}
