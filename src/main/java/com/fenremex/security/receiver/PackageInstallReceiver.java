/*
 * Scans an app when a broadcast carrying its package name arrives, but only if real-time
 * protection, its preference and the EULA are all enabled. It resolves the package's label and APK
 * path. With anti-keylogger on, it marks the package as a trusted keyboard if it is a non-system
 * input method or the default SMS app. It then wraps the path, package and flag in an AppEntry and
 * ScanRequest and starts ScanService with them, stopping a running instance first.
 */
package com.fenremex.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Telephony;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.fenremex.msecurity.R;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.ScanRequest;
import com.fenremex.security.exception.AvEngineException;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.util.AppEntry;
import com.fenremex.security.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class PackageInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        SettingsStore settings = SettingsStore.getInstance(c);
        boolean isRealtime = settings.getBoolean("realtime_protection", false);
        boolean prealTime = settings.getBoolean("prealtime", false);
        boolean antiKeyloggerPreference = (settings.
                getBoolean("pantikeylogger", false));
        boolean antiKeyloggerFlag = settings.getBoolean("anti_keylogger", false);
        boolean eula = settings.getBoolean(c.getString(R.string.eula_key), false);
        boolean trustedKeyboard = false;
        String appname;
        if (prealTime) {
            if (isRealtime) {
                if (eula) {
                    // The data URI's scheme-specific part is used as the package name; for a URI
                    // such as package:com.example.app it yields com.example.app.
                    String pkg = intent.getData().getEncodedSchemeSpecificPart();

                    PackageManager packageManager = c.getPackageManager();
                    ApplicationInfo info;
                    AppEntry appEntry;
                    String sourceDir;
                    try {
                        // If the package cannot be found, the outer catch ends the method silently
                        // and no scan starts.
                        info = packageManager.getApplicationInfo(pkg,
                                PackageManager.GET_META_DATA);
                        appname = packageManager.getApplicationLabel(info).toString();
                        sourceDir = info.sourceDir;

                        // Both pantikeylogger and anti_keylogger must be on; otherwise
                        // trustedKeyboard stays false.
                        if (antiKeyloggerPreference && antiKeyloggerFlag) {
                            List<String> trustedIMEs = new ArrayList<>();

                            InputMethodManager imm = (InputMethodManager) c.
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            try {
                                // The one-second sleep blocks the broadcast thread before the
                                // input method list is read; an interruption is printed and the
                                // method continues.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (imm != null) {
                                List<InputMethodInfo> inputMethods = imm.getInputMethodList();

                                for (InputMethodInfo inputMethod : inputMethods) {
                                    try {
                                        ApplicationInfo packageAppInfo =
                                                packageManager.getApplicationInfo(inputMethod.
                                                getPackageName(), PackageManager.GET_META_DATA);

                                        // FLAG_SYSTEM has the value 1, so this skips system input
                                        // methods; if the lookup throws NameNotFoundException, the
                                        // package is still added.
                                        if ((packageAppInfo.flags &
                                                ApplicationInfo.FLAG_SYSTEM) == 1)
                                            continue;
                                    } catch (NameNotFoundException ne) {
                                    }
                                    trustedIMEs.add(inputMethod.getPackageName());

                                }
                            }
                            // Also add the default SMS app to the list
                            if (android.os.Build.VERSION.SDK_INT >= android.os.
                                    Build.VERSION_CODES.KITKAT) {
                                // getDefaultSmsPackage exists only from KitKat on; the default SMS
                                // app is added only when it is not a system package.
                                try {
                                    String defaultSMSPackage = Telephony.Sms.
                                            getDefaultSmsPackage(c);
                                    // System packages are skipped
                                    ApplicationInfo packageAppInfo = packageManager.getApplicationInfo(
                                            defaultSMSPackage, PackageManager.GET_META_DATA);
                                    if ((packageAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1)
                                        trustedIMEs.add(defaultSMSPackage);
                                } catch (NameNotFoundException ne) {
                                }
                            }
                            // The new package counts as a trusted keyboard only if it equals one
                            // of the collected package names.
                            if (trustedIMEs.contains(pkg)) {
                                trustedKeyboard = true;
                            }

                        }
                        try {
                            Intent service = new Intent(c, ScanService.class);
                            // If AvEngine.getInstance throws AvEngineException, the stack trace is
                            // printed and ScanService is not started.
                            appEntry = new AppEntry(sourceDir, pkg, trustedKeyboard);
                            ScanRequest scanRequest = new ScanRequest(c, AvEngine.getInstance(c), appEntry);
                            // A running ScanService is stopped first, then started again with this
                            // request.
                            if (ScanService.running) {
                                c.stopService(service);
                            }
                            service.putExtra("appname", appname);
                            // Passing ScanRequest as an extra requires it to be Parcelable or
                            // Serializable; ScanService reads it under scan_object along with
                            // appname.
                            service.putExtra("scan_object", scanRequest);
                            c.startService(service);
                        } catch (AvEngineException ne) {
                            ne.printStackTrace();
                        }
                    } catch (NameNotFoundException ne) {}

                }
            }
        }
    }

}
