/*
 * Shows the splash layout and corrects the stored web protection flag. It starts client id setup
 * in the background and handles the referral if that is still pending. If wifi or mobile data is
 * connected it runs an update check; otherwise it goes straight to scheduling MainActivity. The
 * update's finish callback and the offline path both reach openMainScreen, which posts a launch of
 * MainActivity after splash_duration and finishes the splash. A firebase_url extra skips all of
 * this and opens that URL instead, and onDestroy cancels both the pending launch and the update
 * task.
 */
package com.fenremex.security.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenremex.msecurity.R;
import com.fenremex.security.callback.UpdateListener;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.Prefs;
import com.fenremex.security.service.update.UpdateTask;

import engine.core.monitor.AppMonitor;

public class SplashActivity extends AppCompatActivity implements UpdateListener {

    private Handler launchHandler;
    private Runnable launchRunnable;
    private TextView updateText;
    private TextView errorText;
    private LinearLayout updateLayout;
    private UpdateTask updateTask;

    /**
     * Treats a running monitor service or a paused state as active, the same rule SettingsActivity
     * uses.
     */
    private boolean isWebProtectionRunning() {
        boolean paused = Prefs.getBoolean("wp_paused", false);
        return AppMonitor.getInstance(getApplicationContext()).isServiceRunning(getApplicationContext())
                || paused;
    }

    /**
     * Runs AppUtils.initCuid on a plain background thread off the main thread. onCreate starts it
     * only when the stored cuid is empty.
     */
    private void initCuidInBackground() {
        new Thread() {
            @Override
            public void run() {
                AppUtils.initCuid(getApplicationContext());
            }
        }.start();
    }

    private void bindViews() {
        updateText = findViewById(R.id.textUpdateSplash);
        errorText = findViewById(R.id.textErrorSplash);
        updateLayout = findViewById(R.id.layoutUpdateSplash);
    }

    /**
     * The Handler is created on the current thread's looper. When the delay ends, the runnable
     * starts MainActivity and finishes the splash; onDestroy removes the runnable if the splash
     * closes first.
     */
    private void scheduleLaunch() {
        launchHandler = new Handler();
        int splashDuration = getResources().getInteger(R.integer.splash_duration);
        launchRunnable = () -> {
            Intent intent = new Intent(this, MainActivity.class);
            // Only a VIEW intent that has data forwards its last path segment as the target extra;
            // any other launch passes no target.
            if (getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_VIEW)
                    && getIntent().getData() != null) {
                intent.putExtra("target", getIntent().getData().getLastPathSegment());
            }
            startActivity(intent);
            finish();
        };
        launchHandler.postDelayed(launchRunnable, splashDuration);
    }

    @Override
    public void onUpdateCheckStarted() {
    }

    @Override
    public void onUpdateProgress(int progress) {
    }

    @Override
    public void onUpdateFinished() {
        openMainScreen();
    }

    /**
     * Called by the update task to reveal the progress area; it does nothing if the layout view is
     * missing.
     */
    @Override
    public void showUpdateLayout() {
        if (updateLayout != null) {
            updateLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        bindViews();
        // Finishing and then returning skips the network check, the update and the scheduled
        // launch, so only the URL view opens.
        if (getIntent().hasExtra("firebase_url")) {
            finish();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getIntent().getStringExtra("firebase_url")));
            startActivity(intent);
            return;
        }
        ConnectivityManager cm = (ConnectivityManager)
                getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // web_protection stays true only if it was true and the service is running or paused;
        // otherwise it is rewritten as false.
        boolean webProtectionSituation = Prefs.getBoolean("web_protection", false);
        Prefs.putBoolean("web_protection",
                webProtectionSituation && isWebProtectionRunning());
        Prefs.getBoolean("firstRun", true);

        if (Prefs.getString("cuid", "").equals("")) {
            initCuidInBackground();
        }

        if (!Prefs.getBoolean("referral_handled", false)) {
            AppUtils.handleReferral(this);
        }

        // Any connected wifi or mobile network starts the same update task. The task reports back
        // through this UpdateListener, and onUpdateFinished leads to the delayed launch.
        if (wifiInfo != null
                && wifiInfo.isConnected()) {
            updateTask = new UpdateTask(this, true, 2);
            updateTask.execute();
        } else if (mobileInfo != null
                && mobileInfo.isConnected()) {
            updateTask = new UpdateTask(this, true, 2);
            updateTask.execute();
        } else {
            openMainScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (launchHandler != null && launchRunnable != null) {
            launchHandler.removeCallbacks(launchRunnable);
        }
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }

    /**
     * AppUtils.checkAppState runs on every resume, not only the first one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.checkAppState(getApplicationContext());
    }

    public void openMainScreen() {
        scheduleLaunch();
    }


}
