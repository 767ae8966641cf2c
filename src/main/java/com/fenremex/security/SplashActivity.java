/*
 * Launch screen that either forwards a notification's "firebase_url" extra to a viewer and closes,
 * or prepares the app and then moves on to MainActivity. On a normal start it reconciles the
 * stored web protection flag with the live protection state and runs first-run work. It then
 * chooses by network: Wi-Fi starts an update task that may update, and mobile data starts one that
 * follows the "mobile_updates" setting. With no connection it goes straight to
 * startInitialization, which schedules MainActivity after the splash delay.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.fenremex.msecurity.R;
import com.fenremex.security.update.UpdateTask;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.SettingsStore;
import com.fenremex.webprotectionlib.WebProtectionManager;

public class SplashActivity extends Activity {

    public static boolean offlineAllowed = false;

    /**
     * Posts the MainActivity launch, delayed by the splash_duration resource in milliseconds, on a
     * Handler bound to the calling thread's Looper. For a VIEW intent with data, the last path
     * segment is passed as the "target" extra, and this activity then finishes.
     */
    private void scheduleMainActivity() {

        Handler handler = new Handler();
        int splashDuration = getResources().getInteger(R.integer.splash_duration);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(SplashActivity.this, MainActivity.class);
                if (getIntent().getAction() != null
                        && getIntent().getAction().equals(Intent.ACTION_VIEW)
                        && getIntent().getData() != null)
                    myIntent.putExtra("target", getIntent().getData().getLastPathSegment());
                startActivity(myIntent);
                finish();
            }
        };
        handler.postDelayed(runnable, splashDuration);
    }

    private void loadStartupData() {
        // Loads the startup message on a background thread so onCreate does not wait for it.
        new Thread() {
            String startupData = "";

            @Override
            public void run() {
                startupData = AppUtils.loadStartupMessage(SplashActivity.this);
            }
        }.start();
    }

    /**
     * Returns true when protection is running or paused via "wp_paused"; onCreate keeps the stored
     * flag only when one of these holds.
     */
    private boolean isWebProtectionRunning()
    {
        WebProtectionManager webProtectionManager = WebProtectionManager.getInstance(this);
        boolean suspended = SettingsStore.getInstance(this).getBoolean("wp_paused", false);
        return (webProtectionManager.isActive()) || suspended;
    }

    public void startInitialization() {
        // Flavor-specific initialization
        if ("ZMS".equalsIgnoreCase("ZSO")) {
            if (SettingsStore.getInstance(this).getBoolean("ZSO_initialized", false) ==  false) {
                new zso.ZsoInitTask().execute(this);
            } // otherwise ready for MainActivity
            else
                markInitialized();
        }
        else {
            if ("ZMS".equalsIgnoreCase("UOM")) {
                new uom.tasks.UomInitTask().execute(getApplicationContext());
            }
            scheduleMainActivity();
        }
    }

    /**
     * Sets the three permission flags read elsewhere ("prealtime" and "pantikeylogger" decide
     * whether the settings boxes are locked), then schedules MainActivity.
     */
    public void markInitialized() {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        settingsStore.putBoolean("prealtime", true);
        settingsStore.putBoolean("pantikeylogger", true);
        settingsStore.putBoolean("pautoupdate", true);
        scheduleMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView txtUpdate = (TextView)findViewById(R.id.txtUpdateSplash);

        // Flavor-specific text color
        if ("ZMS".equalsIgnoreCase("MYDATA")) {
           txtUpdate.setTextColor(getResources().getColor(R.color.text_normal));
        }

        // Start App, if intent comes from Firebase
        if(getIntent().hasExtra("firebase_url"))
        {
            // Close this Activity
            finish();

            // finish() only marks the activity for closing, so the lines after it still run and
            // the viewer is started.
            String destUrl = getIntent().getStringExtra("firebase_url");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destUrl)));
        }
        else {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            SettingsStore settingsStore = SettingsStore.getInstance(this);
            boolean shouldUpdateViaMobile = settingsStore.getBoolean("mobile_updates", false);

            boolean webProtectionEnabled = settingsStore.getBoolean("web_protection", false);
            if(webProtectionEnabled) {
                webProtectionEnabled = isWebProtectionRunning();
            }
            // Example: stored true with protection stopped and not paused gives false, which is
            // written back so the settings screen starts with the box off.
            settingsStore.putBoolean("web_protection", webProtectionEnabled);


            if (settingsStore.getBoolean("firstRun", true)) {
                if ("zms".equalsIgnoreCase("LICENSED"))
                    settingsStore.putLong("last_license_check", 0L);

                loadStartupData();
            }
            if (wifiInfo != null && wifiInfo.isConnected()) {
                new UpdateTask(true).execute(this);
            }
            else if (mobileInfo != null && mobileInfo.isConnected()) {
                new UpdateTask(shouldUpdateViaMobile).execute(this);
            }
            else {
                // Start app immediately when no network
                startInitialization();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns to this screen, so the real-time service is
        // refreshed each time.
        AppUtils.refreshRealTimeService(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
