/*
 * Drives the app's home screen. It reads scan, threat, update and protection state from
 * SettingsStore, then paints the shield, the status texts and the switches, and it turns taps into
 * scans, settings screens or premium screens. onCreate binds the views, wires the listeners, plays
 * a short startup animation and may show the EULA dialog. onStart then acquires the scan engine,
 * refreshes every status view from one shared timestamp in seconds, runs first-run setup and the
 * optional realtime start, and handles a "target" extra. Scans start ScanService with a fast or
 * full scan object and open ScanActivity alongside it, and onStop releases the engine that onStart
 * acquired.
 */
package com.fenremex.security;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.msecurity.R;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.FastScanObject;
import com.fenremex.security.core.FullScanObject;
import com.fenremex.security.core.ScanEngineHolder;
import com.fenremex.security.core.ScanObject;
import com.fenremex.security.receiver.AlarmReceiver;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.ui.ActivityLifecycleHelper;
import com.fenremex.security.ui.NotificationUi;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.SettingsStore;
import com.fenremex.security.exception.AvEngineException;
import com.fenremex.security.task.UpdateTask;

import java.util.Date;
import java.util.Random;

import zms.LicenseActivity;
import zms.LicenseCheckTask;
import zms.PremiumActivity;
import zms.license.LicenseChecker;

public class MainActivity extends Activity {
    /**
     * Acquired in every onStart and set to null in onStop, so it is usable only while the activity
     * is started. The scan starters and the last-scan-type listener read it at click time.
     */
    private ScanEngineHolder scanEngine;
    /**
     * Rebuilt in each onStart. onStop asks it to check again when it reports a license.
     */
    private LicenseChecker premiumStatus;
    /**
     * Runs the short startup animation posted from onCreate and is paused and resumed together
     * with the activity.
     */
    private ActivityLifecycleHelper scanAnimator;
    private FirebaseAnalytics analytics;

    private TextView
            updateToolTipText,
            deviceStatusText,
            lastScanInfoText,
            lastUpdateInfoText,
            lastScanTypeText;
    private ImageView
            shieldImage;
    private RelativeLayout
            threatInfoLayout;
    private ImageButton
            premiumButton,
            premiumImageButton;
    private FrameLayout
            premiumFocusLayout;
    private ImageView
            premiumCircle,
            closePremiumButton;
    private Switch
            realtimeProtectionSwitch,
            webProtectionSwitch;
    private View
            fastScanButton,
            fullScanButton;

    /**
     * True while the premium highlight overlay is showing. The premium click logs it as 1 or 0,
     * and both the premium click and the close button reset it.
     */
    private boolean premiumFocused = false;
    /**
     * The promotion branch needs every condition to hold. If any fails, both premium buttons are
     * removed with GONE instead, so they take no layout space.
     */
    private void maybe_show_premium_promotion() {
        boolean hiddenfromandroidtv = "ZMS".equalsIgnoreCase("UOM");
        if (!SettingsStore.getInstance(this).getBoolean("nopremiumcontent", false)
                && LicenseChecker.licenseStatus == -1L
                && LicenseActivity.getLicenseState(this) == 0
                && !hiddenfromandroidtv) {
            // Randomly highlight the premium button.
            if(new Random().nextInt() % 10 == 0) {
                // Reached when nextInt() % 10 is 0. Java's remainder keeps the sign, so a negative
                // value such as -20 qualifies just as 30 does, and roughly one start in ten shows
                // the overlay.
                premiumFocused = true;
                premiumFocusLayout.setVisibility(View.VISIBLE);
                Animation pulse = AnimationUtils.loadAnimation(MainActivity.this, R.anim.focus_animation);
                // setFillAfter keeps the close button at the animation's final state instead of
                // snapping back when it ends.
                pulse.setFillAfter(true);
                closePremiumButton.startAnimation(pulse);

                // Making the button focusable in touch mode lets the requestFocus call below
                // succeed on touch devices as well, moving focus onto the premium button.
                premiumButton.setFocusable(true);
                premiumButton.setFocusableInTouchMode(true);
                premiumButton.requestFocus();
            }
        } else {
            premiumButton.setVisibility(View.GONE);
            premiumImageButton.setVisibility(View.GONE);
        }

    }
    /**
     * A missing or whitespace-only license counts as none, and then nothing runs. Otherwise the
     * check task starts, and the time it was started, in milliseconds, is stored as
     * last_license_check right away, before any result is known.
     */
    private void checkLicense() {
        /*
         * Check the stored license, if any.
         */
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        String license = settingsStore.getString("license", "");
        license = license.trim();
        if(!license.equals("")) {
            new LicenseCheckTask(this, license).execute();
            settingsStore.setLong("last_license_check", System.currentTimeMillis());
        }
    }
    /**
     * Picks one of four shield states, checked in this order: no scan ever (warning), threats left
     * (alarm, with the threat panel shown), result older than scan_result_expiration (warning),
     * otherwise ok. currentTime must be in seconds to match lastScan, which divides the stored
     * millisecond scan_time by 1000; for example, 5,000,000 becomes 5,000.
     */
    private void updateShieldStatus(final long currentTime) {
        final SettingsStore settingsStore = SettingsStore.getInstance(this);
        final long lastScan = settingsStore.getLong("scan_time", 0L) / 1000;
        final int scanInvalidInterval = this.getResources().getInteger(R.integer.scan_result_expiration);

        if (lastScan == 0) {
            // Warning: No scans performed yet.
            shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
            deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
            deviceStatusText.setText(R.string.device_status_warning);
            shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
        } else {
            final long threats = settingsStore.getLong("threats_left", 0L);

            // Only this branch returns early and leaves the threat panel visible. Every other path
            // falls through to the GONE at the end, so a panel shown on an earlier start is hidden
            // once threats_left is zero.
            if (threats != 0) {
                // Alarm: There are threats to be resolved.
                shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_alarm));
                deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
                deviceStatusText.setText(R.string.device_status_alarm);
                shieldImage.setContentDescription(getResources().getString(R.string.status_alarm));
                // Show threat info.
                threatInfoLayout.setVisibility(View.VISIBLE);

                // Cache the scan details for the click listener.
                final String scanType = settingsStore.getString("scan_type", "");
                // These values are read once and captured by the listener. A click therefore opens
                // ResultActivity with what was stored when the shield was last refreshed, not with
                // the store's current contents.
                final long threatsFound = settingsStore.getLong("threats_found", 0L);
                final long filesScanned = settingsStore.getLong("files_scanned", 0L);
                final long scanDuration = settingsStore.getLong("scan_duration", 0L);

                String threatInfo;
                // A count of exactly one picks the singular format string, and any other count
                // uses the plural one; zero cannot reach this point. The count is passed to the
                // format as a string, such as "3".
                if (threats == 1) {
                    threatInfo = getResources().getString(R.string.threat_count);
                } else {
                    threatInfo = getResources().getString(R.string.threat_counts);
                }
                ((TextView)threatInfoLayout.findViewById(R.id.txtThreatInfoMain)).setText(String.format(threatInfo, String.valueOf(threats)));
                // Add click listener to threat info.
                threatInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, ResultActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("scan_type", scanType);
                        intent.putExtra("threats_found", threatsFound);
                        intent.putExtra("files_scanned", filesScanned);
                        // lastScan was truncated to whole seconds, so the start time is rounded
                        // down: a stored 1,234,567 ms goes out as 1,234,000 ms.
                        intent.putExtra("scan_starttime", lastScan * 1000); // Seconds to miliseconds
                        intent.putExtra("scan_duration", scanDuration);
                        MainActivity.this.startActivity(intent);
                    }
                });

                // Return right away.
                return;
            } else {
                // The last scan result has expired.
                if (currentTime - lastScan > scanInvalidInterval) {
                    shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
                    deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
                    deviceStatusText.setText(R.string.device_status_warning);
                    shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
                } else {
                    // Everything is ok.
                    shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_ok));
                    deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.okay));
                    deviceStatusText.setText(R.string.device_status_ok);
                    shieldImage.setContentDescription(getResources().getString(R.string.status_ok));
                }
            }
        }

        // Hide threat info.
        threatInfoLayout.setVisibility(View.GONE);
    }
    /**
     * Must run after the view lookups in onCreate, because it attaches listeners to those fields.
     * It is called before analytics is assigned, which works because the premium listener reads
     * that field only when clicked.
     */
    private void setupClickListeners() {
        final SettingsStore settingsStore = SettingsStore.getInstance(this);

        // Shared by the premium button and the overlay circle, so both log the same event with
        // source MainActivityPremiumBtn and the current highlight flag. Both then open
        // PremiumActivity and dismiss the overlay.
        View.OnClickListener gotoPremium = new View.OnClickListener() {
            @Override public void onClick(View v) {
                {
                    Bundle data = new Bundle();
                    data.putString("Source", "MainActivityPremiumBtn");
                    String tag = "PremiumButtonFocus";
                    data.putInt(tag, premiumFocused?1:0);

                    AnalyticsApplication.logEvent(MainActivity.this, analytics, "Premium", "Click", data);
                    Intent premiumIntent = new Intent(MainActivity.this, PremiumActivity.class);
                    premiumIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    MainActivity.this.startActivity(premiumIntent);

                }
                // The flag is reset only after the event was logged, so the log records the
                // highlight state at the moment of the click.
                premiumFocusLayout.setVisibility(View.INVISIBLE);
                premiumFocused = false;

            }
        };
        premiumButton.setOnClickListener(gotoPremium);
        premiumCircle.setOnClickListener(gotoPremium);
        // Dismisses the highlight without logging anything or navigating.
        closePremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                premiumFocused = false;
                premiumFocusLayout.setVisibility(View.INVISIBLE);
            }
        });
        fastScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFastScan();
            }
        });

        fullScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFullScanWithPermission();
            }
        });
        updateToolTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UpdateTask(true).execute(MainActivity.this);
            }
        });
        lastScanTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the same type scan again on tap event.
                ScanObject scanObject = new FullScanObject(getApplicationContext(), MainActivity.this.scanEngine);
                String defaultType = MainActivity.this.getResources().getString(R.string.last_scan_type_none);
                if (settingsStore.getString("scan_type", defaultType).equalsIgnoreCase(scanObject.getScanType())) {
                    startFullScanWithPermission();
                } else {
                    startFastScan();
                }
            }
        });
    }
    /**
     * Colors the last-scan date okay or warning using the same expiry as the shield, or alarm with
     * a placeholder when no scan exists. It always shows the stored scan type, or the "none" label
     * when none is stored.
     */
    private void updateLastScanInfo(long currentTime) {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        long lastScan = settingsStore.getLong("scan_time", 0L) / 1000;
        final int scanInvalidInterval = this.getResources().getInteger(R.integer.scan_result_expiration);
        final long timeDiff = currentTime - lastScan;

        if (lastScan != 0) {
            int colorId = timeDiff > scanInvalidInterval ? R.color.warning : R.color.okay;
            lastScanInfoText.setTextColor(ContextCompat.getColor(this, colorId));

            // One and two days in seconds.
            if (timeDiff < 86400L) {
                lastScanInfoText.setText(R.string.today);
            } else if (timeDiff < 172800L) {
                lastScanInfoText.setText(R.string.yesterday);
            } else {
                // formatDate takes milliseconds, so the seconds value is scaled back by 1000.
                lastScanInfoText.setText(AppUtils.formatDate(lastScan * 1000, false));
            }
        } else {
            lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
            lastScanInfoText.setText(R.string.last_scan_info);
        }
        String defaultType = getResources().getString(R.string.last_scan_type_none);
        String scanType = settingsStore.getString("scan_type", defaultType);
        lastScanTypeText.setText(scanType);
    }
    /**
     * Both switches only display state. Each click puts the switch back to the value read here,
     * shows a toast naming the setting and the settings screen, and opens SettingsActivity. This
     * runs in every onStart, so after returning from settings the switches show the stored values
     * again.
     */
    private void setupProtectionSwitches() {
        final SettingsStore settingsStore = SettingsStore.getInstance(this);
        final boolean webProtection = settingsStore.getBoolean("web_protection", false);
        final boolean wpPaused = settingsStore.getBoolean("wp_paused", false);
        final boolean realtimeProtection = settingsStore.getBoolean("realtime_protection", false);
        // Web protection shows as on when it is either enabled or paused.
        webProtectionSwitch.setChecked(webProtection||wpPaused);
        realtimeProtectionSwitch.setChecked(realtimeProtection);
        webProtectionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already flipped the Switch, so this restores the state captured at
                // setup.
                webProtectionSwitch.setChecked(webProtection || wpPaused);
                String entry1 = getString(R.string.web_protection);
                String entry2 = getString(R.string.title_activity_settings);
                String toastText = String.format(getString(R.string.enableSetting), entry1, entry2);
                Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        realtimeProtectionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                realtimeProtectionSwitch.setChecked(realtimeProtection);
                String entry1 = getString(R.string.realtime);
                String entry2 = getString(R.string.title_activity_settings);
                String toastText = String.format(getString(R.string.enableSetting), entry1, entry2);
                Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // All views are looked up before setupClickListeners, which attaches listeners to these
        // fields.
        scanAnimator = new ActivityLifecycleHelper(this);

        // Fetch references to ui elements.
        shieldImage = (ImageView) findViewById(R.id.imgShieldMain);
        deviceStatusText = (TextView) findViewById(R.id.txtDeviceStatus);
        threatInfoLayout = (RelativeLayout) findViewById(R.id.lytThreatInfoMain);
        lastScanInfoText = (TextView) findViewById(R.id.txtLastScanInfo);
        lastUpdateInfoText = (TextView) findViewById(R.id.txtLastUpdateInfo);
        lastScanTypeText = (TextView) findViewById(R.id.txtLastScanType);
        updateToolTipText = (TextView) findViewById(R.id.txtUpdateToolTipMain);
        premiumButton = (ImageButton)findViewById(R.id.lytBtnPremium);
        premiumImageButton = (ImageButton) findViewById(R.id.lytImgPremium);
        fastScanButton = findViewById(R.id.lytBtnFastScan);
        fullScanButton = findViewById(R.id.lytBtnFullScan);
        premiumFocusLayout = (FrameLayout)findViewById(R.id.lytFocusPremium);
        premiumCircle = (ImageView)findViewById(R.id.btnPremiumCirle);
        closePremiumButton = (ImageView)findViewById(R.id.btnClosePremium);
        webProtectionSwitch = (Switch)findViewById(R.id.switchWebProtection);
        realtimeProtectionSwitch = (Switch)findViewById(R.id.switchRTProtection);

        // Setup click listeners
        setupClickListeners();

        // Assigned in onCreate so it is set before onStart, where runFirstRunSetup logs through
        // it, and before the EULA dialog can log a decision.
        analytics = ((AnalyticsApplication)getApplication()).getFirebaseAnalytics();

        {
            // Starts the animation 250 ms after creation and stops it 1,250 ms after its duration
            // ends; with a 1,000 ms duration, the stop runs at 2,500 ms. The isRunning checks make
            // the first toggle only a start and the second only a stop.
            long animationDuration = scanAnimator.getDuration();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!scanAnimator.isRunning())
                        scanAnimator.toggle();
                }
            }, 250);
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(scanAnimator.isRunning())
                        scanAnimator.toggle();
                }
            }, 250 + animationDuration + 1250);
        }

        // The dialog is asynchronous, so onStart runs before the user answers. On the first
        // launch, startRealtimeIfEnabled therefore sees the EULA as not accepted and starts
        // nothing until a later onStart.
        showEula();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with resume in onResume, so the animation does not keep running while the
        // activity is in the background.
        scanAnimator.pause();
    }

    /**
     * Request code 1 is the one used by startFullScanWithPermission. An empty grantResults array,
     * as a cancelled request yields, falls back to a fast scan just like a denial. The event is
     * logged for every request code, with an empty bundle for codes other than 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle analyticsData = new Bundle();
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, start full scan.
                startFullScan();
                analyticsData.putInt("ReadExternalStorage", 0);
            } else {
                // Permission wasn't granted, start fast scan instead.
                startFastScan();
                analyticsData.putInt("ReadExternalStorage", -1);
            }
        }
        AnalyticsApplication.logEvent(this, analytics, "Permissions", "Result", analyticsData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanAnimator.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts ScanService with the scan object as an extra and opens ScanActivity with only the
     * object's type label. It builds the object from the scanEngine field, so it depends on being
     * called between onStart and onStop.
     */
    private void startFastScan() {
        Intent scanActivity = new Intent(this, ScanActivity.class);
        Intent scanService = new Intent(this, ScanService.class);
        ScanObject scanObject = new FastScanObject(getApplicationContext(), scanEngine);
        startService(scanService.putExtra("scan_object", scanObject));
        startActivity(scanActivity.putExtra("scan_type", scanObject.getScanType()));
    }
    /**
     * Same as startFastScan but with a full scan object. It is reached only through
     * startFullScanWithPermission or a granted result in onRequestPermissionsResult, so storage
     * access is settled first.
     */
    private void startFullScan() {
        Intent scanActivity = new Intent(this, ScanActivity.class);
        Intent scanService = new Intent(this, ScanService.class);
        ScanObject scanObject = new FullScanObject(getApplicationContext(), scanEngine);
        startService(scanService.putExtra("scan_object", scanObject));
        startActivity(scanActivity.putExtra("scan_type", scanObject.getScanType()));
    }
    /**
     * Below API 23, runtime permissions do not exist and storage access is granted at install. On
     * newer devices there are three outcomes: already granted starts the full scan, a rationale
     * case shows an explanation dialog, and otherwise the permission is requested directly.
     */
    private void startFullScanWithPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission is granted by default in lower version devices, start full scan.
            startFullScan();
        } else {
            // Check for sdcard read permission.
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Permission has not been granted, request it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation asynchronously, then request the permission.
                    AlertDialog permissionExplanation = new AlertDialog
                            .Builder(this)
                            .setTitle(getResources().getString(R.string.permission_title))
                            .setMessage(getResources().getString(R.string.permission_text))
                            .setPositiveButton(getResources().getString(R.string.permission_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The answer to this request arrives in
                                    // onRequestPermissionsResult with code 1, which starts either
                                    // the full or the fast scan.
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.permission_negative_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the explanation falls back to a fast scan without
                                    // requesting the permission at all.
                                    startFastScan();
                                }
                            }).create();
                    permissionExplanation.show();
                } else {
                    // Request permission without showing an explanation.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } else {
                // Permission is already granted, start full scanning.
                startFullScan();
            }
        }
    }
    /**
     * Works in seconds, like the other refresh methods. With SplashActivity.offlineAllowed set,
     * the line is always okay: a missing last_update is seeded with the current time in
     * milliseconds, so it reads today now and ages normally on later starts. Otherwise a missing
     * update shows the never-updated alarm and returns before any date text, and an update older
     * than recommended_update_interval seconds is colored warning.
     */
    public void updateLastUpdateInfo(long currentTime) {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        long lastUpdate = settingsStore.getLong("last_update", 0L) / 1000;

        final int regularUpdateInterval = getResources().getInteger(R.integer.recommended_update_interval);

        if (SplashActivity.offlineAllowed) {
            if(lastUpdate == 0) {
                settingsStore.setLong("last_update", System.currentTimeMillis());
                lastUpdate = currentTime;
            }
            // Replaces the update_tool_tip text that onStart set just before calling this method.
            updateToolTipText.setText(R.string.up_to_date);
            lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
        } else {
            // Update database was never updated.
            if(lastUpdate == 0) {
                lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
                lastUpdateInfoText.setText(R.string.last_update_info_never_updated);
                return;
            }
            if (currentTime - lastUpdate > regularUpdateInterval) {
                lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.warning));
            } else {
                lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
            }
        }
        // Same rolling 24-hour windows as updateLastScanInfo.
        if (currentTime - lastUpdate < 86400L) {
            lastUpdateInfoText.setText(R.string.today);
        } else if (currentTime - lastUpdate < 172800L) {
            lastUpdateInfoText.setText(R.string.yesterday);
        } else {
            lastUpdateInfoText.setText(AppUtils.formatDate(lastUpdate * 1000, false));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        premiumStatus = new LicenseChecker(getApplicationContext());
        new AlarmReceiver().scheduleDailyAlarm(this);
        // Setup scan engine.
        try {
            // Any failure while obtaining the engine becomes a RuntimeException, which ends the
            // activity instead of letting it run without an engine.
            scanEngine = AvEngine.getInstance(this);
        } catch (Exception ex) {
            throw new RuntimeException("Fatal error: Engine couldn't be created.");
        }

        updateToolTipText.setText(R.string.update_tool_tip);
        // One timestamp in seconds is shared by the three refreshes, so they all judge ages
        // against the same moment.
        final long currentTime = System.currentTimeMillis() / 1000;
        updateShieldStatus(currentTime);
        updateLastScanInfo(currentTime);
        updateLastUpdateInfo(currentTime);

        setupProtectionSwitches();
        checkLicense();
        runFirstRunSetup();
        startRealtimeIfEnabled();

        // The first comparison has equal literals, so the promotion check runs on every start.
        if("ZMS".equalsIgnoreCase("ZMS") || "ZMS".equalsIgnoreCase("UOM"))
            maybe_show_premium_promotion();

        try {
            AvEngine.getInstance(this).load();
        } catch (AvEngineException ex) {
        }
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if(getIntent().hasExtra("target")) {
            openScreen(getIntent().getStringExtra("target"));
            // Removing the extra after handling it stops a later onStart, which sees the same
            // launch intent, from opening the screen again.
            getIntent().removeExtra("target");
        }

    }

    /**
     * Maps a target name, ignoring case, to an activity. Unknown names do nothing, and so does
     * "result" when no threats are left. ResultActivity gets the stored scan details, with
     * scan_starttime passed straight from the stored millisecond scan_time.
     */
    private void openScreen(String target) {
        SettingsStore cfg = SettingsStore.getInstance(this);
        Class activity;
        switch (target.toLowerCase()) {
            case "settings":
                activity = SettingsActivity.class;
                break;
            case "premium":
                activity = PremiumActivity.class;
                break;
            case "license":
                activity = LicenseActivity.class;
                break;
            case "whitelist":
                activity = WhiteListActivity.class;
                break;
            case "about":
                activity = AboutActivity.class;
                break;
            case "result":
                // Don't show results when no threats are left.
                long threatsLeft = cfg.getLong("threats_left", 0L);
                if(threatsLeft == 0) {
                    return;
                }
                activity = ResultActivity.class;
                break;
            default:
                return;
        }
        Intent intent = new Intent(this, activity);
        if(activity == ResultActivity.class){
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("scan_type", cfg.getString("scan_type", ""));
            intent.putExtra("threats_found", cfg.getLong("threats_found", 0L));
            intent.putExtra("files_scanned", cfg.getLong("files_scanned", 0L));
            intent.putExtra("scan_starttime", cfg.getLong("scan_time", 0L));
            intent.putExtra("scan_duration", cfg.getLong("scan_duration", 0L));
        }
        this.startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if("ZMS".equalsIgnoreCase("ZMS") && premiumStatus.isLicensed()) {
            premiumStatus.check();
        }
        // Free the memory.
        scanEngine.setListener(null);
        scanEngine = null;
    }
    /**
     * A missing firstRun key counts as a first run. The flag is cleared at once, so the setup runs
     * only one time for the stored settings. It turns on PUA detections, records install_date in
     * milliseconds, shows the notification and logs a new-user event; analytics is already set,
     * because onCreate runs before onStart.
     */
    private void runFirstRunSetup() {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        boolean isFirstRun = settingsStore.getBoolean("firstRun", true);
        if(!isFirstRun)
            return;

        settingsStore.setBoolean("firstRun", false);
        settingsStore.setBoolean("pua_detections", true);
        settingsStore.setLong("install_date", new Date().getTime());
        if("zms".equalsIgnoreCase("LICENSED")) {
            settingsStore.setLong("last_license_check", 0L);
        }
        if("ZMS".equalsIgnoreCase("ZSO")) {
            settingsStore.setBoolean("pua_detections", true);
            settingsStore.setBoolean("prealtime", true);
            settingsStore.setBoolean("pantikeylogger", true);
            settingsStore.setBoolean("pautoupdate", true);
            settingsStore.setBoolean("realtime_protection", true);
            settingsStore.setBoolean("anti_keylogger", true);
        }
        NotificationUi nui = new NotificationUi(getApplicationContext());
        nui.show();

        AnalyticsApplication.logEvent(this, analytics, "User", "New");
    }
    /**
     * Neither dialog can be cancelled, so the user must accept or go through the decline path.
     * Accepting stores the key and logs decision 1. In the decline confirmation, reading again
     * re-shows the first dialog, while closing logs decision 0 and calls onBackPressed without
     * storing acceptance, so the dialog returns on the next onCreate.
     */
    private void showEula() {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        boolean accepted = settingsStore.getBoolean(getString(R.string.eula_key), false);
        if(accepted)
            return;
        if(!"ZMS".equalsIgnoreCase("ZMS")) {
            settingsStore.setBoolean(getString(R.string.eula_key), true);
            return;
        }
        final Bundle analyticsData = new Bundle();
        analyticsData.putString("Version", getString(R.string.eula_key));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
        .setTitle(getString(R.string.eula_title))
        .setMessage(getString(R.string.eula_text))
        .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsStore.setBoolean(getString(R.string.eula_key), true);
                analyticsData.putInt("Decision", 1);
                AnalyticsApplication.logEvent(MainActivity.this, analytics, "EULA", "Result", analyticsData);
            }
        })
        .setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder reconsiderBuilder = new AlertDialog.Builder(MainActivity.this);
                reconsiderBuilder
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.eula_warning))
                        .setPositiveButton(getString(R.string.read_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Calling create on the same builder makes a fresh dialog with the
                                // original buttons, so the accept and decline loop can repeat any
                                // number of times.
                                builder.create().show();
                            }
                        })
                        .setNegativeButton(getString(R.string.close_app), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this, getString(R.string.come_back),Toast.LENGTH_SHORT).show();
                                analyticsData.putInt("Decision", 0);
                                AnalyticsApplication.logEvent(MainActivity.this, analytics, "EULA", "Result", analyticsData);
                                onBackPressed();
                            }
                        }).setCancelable(false);
                reconsiderBuilder.create().show();

            }
        }).setCancelable(false);
        builder.create().show();
    }
    /**
     * Starts the realtime service only when realtime_protection, prealtime and EULA acceptance are
     * all stored as true. Any false or missing key, which reads as false, skips the start.
     */
    private void startRealtimeIfEnabled() {
        SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        boolean realtimeEnabled = settingsStore.getBoolean("realtime_protection", false);
        boolean fusionEnabled = settingsStore.getBoolean("prealtime", false);
        final  boolean eula_accepted = settingsStore.getBoolean(getString(R.string.eula_key), false);
        if(fusionEnabled && realtimeEnabled && eula_accepted) {
            AppUtils.startRealtimeService(this, 0);
        }
    }
}
