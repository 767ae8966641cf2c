/*
 * Main screen of the app, showing device protection status and offering scans, protection switches
 * and premium prompts. onCreate creates the billing manager, looks up the views and binds their
 * listeners, shows the EULA if it hasn't been accepted, and may highlight the premium offer. Each
 * onStart gets the engine and redraws the shield, last-scan and last-update lines from Prefs
 * values that are written elsewhere (scan_time, threats_left, last_update and others). It then
 * restores the two switches, starts a license check, runs first-run setup and may open a screen
 * named by a "target" intent extra. Scans start ScanService with a ScanObject and open
 * ScanActivity with that scan's name. Views must be bound in onCreate before any onStart work
 * touches them.
 */
package com.fenremex.security.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.listener.DebouncedClickListener;
import com.fenremex.security.listener.UpdateListener;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.EngineInterface;
import com.fenremex.security.core.scan.FastScanType;
import com.fenremex.security.core.scan.FullScanType;
import com.fenremex.security.core.scan.ScanObject;
import com.fenremex.security.dialog.ConfigDialog;
import com.fenremex.security.dialog.DialogConfig;
import com.fenremex.security.dialog.DialogConfigBuilder;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.Prefs;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.service.tasks.setup.FirstRunSetup;
import com.fenremex.security.service.update.UpdateTask;
import com.fenremex.security.service.receiver.AlarmReceiver;
import com.fenremex.security.ui.activity.base.BaseActivity2;
import com.fenremex.security.ui.activity.scan.ScanActivity;

import licensing.LicenseCheckTask;
import licensing.billing.BillingManager;
import licensing.billing.state.LicenseState;
import licensing.callback.LicenseCheckListener;

import java.util.Date;
import java.util.List;
import java.util.Random;

import zms.activity.LicenseActivity;
import zms.activity.PremiumActivity;

public class MainActivity extends BaseActivity2 implements UpdateListener {

    private ImageButton premiumButton;
    private ImageButton premiumImage;
    private FrameLayout premiumFocusLayout;
    private ImageView premiumCircleButton;
    private ImageView closePremiumButton;
    /**
     * Engine handed to every ScanObject. It is obtained in onStart, closed and set to null in
     * onDestroy, so scans can only start between those two calls.
     */
    private EngineInterface engine;
    /**
     * Created first in onCreate, because showPremiumPromoIfEligible asks it for subscription
     * state; released in onDestroy.
     */
    private BillingManager billingManager;
    private ImageView shieldImage;
    private TextView deviceStatusText;
    private RelativeLayout threatInfoLayout;
    private TextView lastScanInfoText;
    private TextView lastUpdateInfoText;
    private TextView lastScanTypeText;
    private TextView updateToolTipText;
    private View fastScanButton;
    private View fullScanButton;
    private SwitchCompat webProtectionSwitch;
    private SwitchCompat realTimeProtectionSwitch;
    private LinearLayout webProtectionLayout;
    private LinearLayout realTimeProtectionLayout;
    private ProgressBar updateProgressBar;
    /**
     * True while the premium highlight overlay is showing. The premium click handler logs it and
     * the close button resets it.
     */
    private boolean premiumFocused = false;
    /**
     * Shared by the premium button and the circle button. It logs the source and whether the
     * highlight was showing (1 or 0), opens PremiumActivity (reusing an existing instance where
     * the flags allow), then hides the overlay.
     */
    View.OnClickListener premiumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("Source", "MainActivityPremiumBtn");
            bundle.putInt("PremiumButtonFocus", (premiumFocused ? 1 : 0));
            Application.logEventWithBundle("Premium", "Click", bundle);

            Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            premiumFocusLayout.setVisibility(View.INVISIBLE);
            premiumFocused = false;
        }
    };

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_main, null);
    }

    /**
     * Does nothing once the EULA key is stored as true. Otherwise it shows a dialog that can't be
     * cancelled, so the user must choose Accept or Decline.
     */
    private void showEulaIfNeeded() {
        boolean accepted = Prefs.getBoolean(getString(R.string.eula_key), false);
        if (!accepted) {
            final Bundle eulaBundle = new Bundle();
            // The EULA key string is also logged as the version, and the same bundle later carries
            // the decision for either outcome.
            eulaBundle.putString("Version", getString(R.string.eula_key));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.eula_title)).setMessage(getString(R.string.eula_text))
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Only accepting writes the flag, so a declined or closed dialog
                            // appears again on the next onCreate.
                            Prefs.putBoolean(getString(R.string.eula_key), true);
                            eulaBundle.putInt("Decision", 1);
                            Application.logEventWithBundle("EULA", "Result", eulaBundle);
                        }
                    })
                    .setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AlertDialog.Builder builderReconsider = new AlertDialog.Builder(MainActivity.this);
                            builderReconsider.setTitle(getString(R.string.are_you_sure))
                                    .setMessage(getString(R.string.eula_warning))
                                    .setPositiveButton(getString(R.string.read_again), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Reopens the original EULA dialog from the same
                                            // builder, so the user can go round the accept/decline
                                            // loop any number of times.
                                            builder.create().show();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.close_app), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.come_back), Toast.LENGTH_SHORT).show();
                                            eulaBundle.putInt("Decision", 0);
                                            Application.logEventWithBundle("EULA", "Result", eulaBundle);
                                            // Logs the decision as 0 and leaves through the normal
                                            // back action. Acceptance is still not stored.
                                            onBackPressed();
                                        }
                                    })
                                    .setCancelable(false);
                            builderReconsider.create().show();
                        }
                    })
                    .setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Runs only when a non-blank license key is stored. An empty key means no license and skips
     * the network check.
     */
    private void checkLicense() {
        String license = Prefs.getString("license", "").trim();
        if (!license.equals("")) {
            LicenseCheckListener listener = new LicenseCheckListener() {
                @Override
                public void onSuccess(String key, int expirationTimestamp) {
                    // On success the key returned by the check replaces the stored one, and the
                    // expiration value is widened from int seconds to a long under
                    // "license_last_time".
                    Prefs.putString("license", key);
                    Prefs.putLong("license_last_time", (long) expirationTimestamp);
                }

                @Override
                public void onError(int errorCode) {
                }
            };

            LicenseCheckTask licenseCheck = new LicenseCheckTask(this.getApplicationContext(), license, listener);
            licenseCheck.execute();
            // The check time is written as soon as the task starts, before any result comes back,
            // so it is recorded even when onError later fires.
            Prefs.putLong("last_license_check", System.currentTimeMillis());
        }
    }

    /**
     * The OK button clicks the web protection switch as the user would. That toggles the switch
     * and runs its checked-change listener.
     */
    private void showAccessibilityDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_web_protection_accessibility_enabled_title));
        builder.setMessage(getString(R.string.dialog_web_protection_accessibility_enabled_desc));
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> webProtectionSwitch.performClick());
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }


    /**
     * Shows the dialog only when three things hold: onAccessibilityDialogRequested set the flag,
     * the helper reports accessibility enabled, and web protection is still off.
     */
    private void checkAccessibilityDialogFlag() {
        boolean dialogRequested = Prefs.getBoolean("accessibility_dialog_call", false);
        if (AccessibilityHelper.isAccessibilityEnabled(this.getApplicationContext()) && !webProtectionSwitch.isChecked() && dialogRequested) {
            showAccessibilityDialog();
            // Clearing the flag here makes one request produce at most one dialog, even across
            // many onResume calls.
            Prefs.putBoolean("accessibility_dialog_call", false);
            Prefs.putBoolean("is_web_protection_switch_checked", false);
        }
    }

    /**
     * The flag defaults to true, so a fresh install enters here once. It is cleared before setup
     * starts, so setup is not retried on later starts even if it fails.
     */
    private void runFirstRunSetup() {
        boolean firstRun = Prefs.getBoolean("firstRun", true);
        if (!firstRun) return;

        Prefs.putBoolean("firstRun", false);
        Prefs.putBoolean("pua_detections", true);
        // The install time is stored as epoch milliseconds.
        Prefs.putLong("install_date", new Date().getTime());

        FirstRunSetup firstRunSetup = new FirstRunSetup();
        firstRunSetup.init(this);
        firstRunSetup.start();
        Application.logEvent("User", "New");
    }

    private void checkPremiumPromo() {
        showPremiumPromoIfEligible();
    }

    /**
     * Called only when the user taps the real-time switch while the feature is unavailable.
     */
    private void openPremiumScreen() {
        // The switch is made non-clickable, and nothing in this class makes it clickable again.
        realTimeProtectionSwitch.setClickable(false);
        boolean isPremium = hasPurchase();
        // Forcing the switch off fires the checked-change listener with false. With the feature
        // unavailable, that listener then does nothing.
        realTimeProtectionSwitch.setChecked(false);

        Bundle bundle = new Bundle();
        bundle.putString("Source", "RealTimeSettings");
        Application.logEventWithBundle("Premium", "Click", bundle);

        // A user with a purchase goes to the license screen; anyone else goes to the premium
        // screen.
        Intent intent = isPremium ?
                new Intent(MainActivity.this, LicenseActivity.class) :
                new Intent(MainActivity.this, PremiumActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Decides between a full scan and a fast scan based on storage permissions. Request code 1
     * here must match the code checked in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        // Below Android M there are no runtime permissions, so the full scan starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startFullScan();
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startFullScan();
            } else {
                // When neither permission needs a rationale (the first request, or "don't ask
                // again" was chosen), the system prompt is shown directly. Otherwise an
                // explanation dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getResources().getString(R.string.permission_title))
                            .setMessage(getResources().getString(R.string.permission_text))
                            .setPositiveButton(getResources().getString(R.string.permission_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.permission_negative_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the explanation falls back to a fast scan instead
                                    // of doing nothing.
                                    startFastScan();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Real-time protection restarts only if all three flags are true: the real-time setting, the
     * "prealtime" flag and an accepted EULA. Without the EULA it stays off even if it was enabled
     * before.
     */
    private void checkRealTimeSettings() {
        boolean realTimeProtection = Prefs.getBoolean("realtime_protection", false);
        boolean preRealTimeEnabled = Prefs.getBoolean("prealtime", false);
        boolean eula = Prefs.getBoolean(getString(R.string.eula_key), false);

        if (preRealTimeEnabled && realTimeProtection && eula) {
            AppUtils.startRealTimeProtection(this, 0);
        }
    }

    private void initBillingClient() {
        // Both billing callbacks are empty. The manager is only queried later through isSubscribed
        // and released in onDestroy.
        billingManager = new BillingManager(this, new BillingManager.Listener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
            }

            @Override
            public void onBillingInitialized() {
            }
        });
    }

    /**
     * Must run after findViews, because every field used here is a looked-up view.
     */
    private void bindClickListeners() {
        premiumButton.setOnClickListener(premiumClickListener);
        premiumCircleButton.setOnClickListener(premiumClickListener);
        closePremiumButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClickFeedback();
                        premiumFocused = false;
                        premiumFocusLayout.setVisibility(View.INVISIBLE);
                        // Unlike the shared premium click handler, closing also turns off focus
                        // mode and notifies onPremiumFocusDismissed.
                        setPremiumFocusMode(false);
                        onPremiumFocusDismissed();
                    }
                }
        );

        // Both scan buttons use DebouncedClickListener, which filters out repeated taps.
        fastScanButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                startFastScan();
            }
        });

        fullScanButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                requestStoragePermission();
            }
        });

        updateToolTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClickFeedback();
                // Starts a manual update task. This activity is passed to the task.
                UpdateTask updateTask = new UpdateTask(MainActivity.this, true, 1);
                updateTask.execute();
            }
        });

        lastScanTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A FullScanType is built only to read its name. If the stored last scan type
                // matches that name (ignoring case), the full scan is repeated through the
                // permission path; any other value, including the "none" default, starts a fast
                // scan.
                ScanObject scanner = new FullScanType(getApplicationContext(), engine);
                if (Prefs.getString("scan_type", getResources().getString(R.string.last_scan_type_none)).equalsIgnoreCase(scanner.getName()))
                    requestStoragePermission();
                else {
                    startFastScan();
                }
            }
        });

        webProtectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row acts like tapping the switch, so it takes the same
                // listener path, including the premium redirect.
                webProtectionSwitch.performClick();
            }
        });

        realTimeProtectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realTimeProtectionSwitch.performClick();
            }
        });
    }

    private void showRateDialog() {
        DialogConfigBuilder builder = new DialogConfigBuilder();
        // Passes a 5-day and a 3-launch threshold to the config; whether it should show is decided
        // by DialogConfig.shouldShow.
        builder.setDaysThreshold(5);
        builder.setLaunchThreshold(3);
        builder.setForceShow(false);
        builder.setDebug(false);
        DialogConfig config = builder.build();

        // isFinishing stops the dialog from being attached to an activity that is already closing.
        if (config.shouldShow() && !isFinishing()) {
            new ConfigDialog(this, config).show();
        }
    }

    /**
     * Runs on every onStart. It restores both switches from Prefs and then attaches their
     * listeners.
     */
    private void setupSwitches() {
        boolean webProtectionActive = Prefs.getBoolean("web_protection", false);
        boolean wpPaused = Prefs.getBoolean("wp_paused", false);
        boolean realTimeProtectionActive = Prefs.getBoolean("realtime_protection", false);

        // A paused web protection still shows as on. Either flag also reapplies the protection
        // through setWebProtection.
        webProtectionSwitch.setChecked(webProtectionActive || wpPaused);
        if (webProtectionActive || wpPaused) setWebProtection(webProtectionSwitch, true);

        realTimeProtectionSwitch.setChecked(realTimeProtectionActive);
        if (realTimeProtectionActive) setRealTimeProtection(true);

        // The checked state is set before these listeners are attached, so on the first call the
        // restore doesn't write "is_web_protection_switch_checked". A user change does write it.
        webProtectionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            performClickFeedback();
            setWebProtection(webProtectionSwitch, isChecked);
            Prefs.putBoolean("is_web_protection_switch_checked", true);
        });

        realTimeProtectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without real-time availability, a change to on is undone; the click listener
                // below opens the premium or license screen once per tap.
                if (isRealTimeProtectionAvailable()) {
                    // When the feature is available, the switch state is applied directly in both
                    // directions.
                    setRealTimeProtection(isChecked);
                } else if (isChecked) {
                    realTimeProtectionSwitch.setChecked(false);
                }
            }
        });

        // The click listener opens the premium flow for an unavailable switch, once per tap.
        realTimeProtectionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClickFeedback();
                if (!isRealTimeProtectionAvailable()) {
                    openPremiumScreen();
                }
            }
        });


    }

    /**
     * Must run before bindClickListeners and before any onStart refresh, since all of them use
     * these fields.
     */
    private void findViews() {
        shieldImage = findViewById(R.id.imageShieldMain);
        deviceStatusText = findViewById(R.id.textDeviceStatus);
        threatInfoLayout = findViewById(R.id.layoutThreatInfoMain);

        lastScanInfoText = findViewById(R.id.textLastScanInfo);
        lastUpdateInfoText = findViewById(R.id.textLastUpdateInfo);
        lastScanTypeText = findViewById(R.id.textLastScanType);
        updateToolTipText = findViewById(R.id.textUpdateToolTipMain);
        premiumButton = findViewById(R.id.buttonLayoutPremium);
        premiumImage = findViewById(R.id.imageLayoutPremium);
        fastScanButton = findViewById(R.id.layoutButtonFastScan);
        fullScanButton = findViewById(R.id.layoutButtonFullScan);
        premiumFocusLayout = findViewById(R.id.layoutFocusPremium);
        premiumCircleButton = findViewById(R.id.buttonPremiumCircle);
        closePremiumButton = findViewById(R.id.buttonClosePremium);
        webProtectionSwitch = findViewById(R.id.switchWebProtection);
        realTimeProtectionSwitch = findViewById(R.id.switchRTProtection);
        webProtectionLayout = findViewById(R.id.layoutWebProtection);
        realTimeProtectionLayout = findViewById(R.id.layoutRealTimeProtection);
        updateProgressBar = findViewById(R.id.progressBarUpdateMain);
    }

    /**
     * Reads billingManager, so it needs initBillingClient to have run first, as onCreate ensures.
     */
    private void showPremiumPromoIfEligible() {
        boolean noPremiumContent = Prefs.getBoolean("nopremiumcontent", false);
        boolean subscribed = billingManager.isSubscribed();
        int licenseLevel = LicenseState.getLevel();
        // The premium button and image are hidden when premium content is turned off, a
        // subscription is active or the license level isn't 0. No highlight is shown in those
        // cases.
        if (noPremiumContent || subscribed || licenseLevel != 0) {
            premiumButton.setVisibility(View.GONE);
            premiumImage.setVisibility(View.GONE);
            return;
        }

        // Highlight the premium button roughly once every ten launches
        int randomInt = new Random().nextInt() % 10;
        if (randomInt == 0) {
            setPremiumFocusMode(true);
            premiumFocused = true;
            premiumFocusLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.focus_animation);
            // fillAfter keeps the close button in the animation's final state after the animation
            // ends.
            animation.setFillAfter(true);
            closePremiumButton.startAnimation(animation);
            // Making the button focusable in touch mode lets requestFocus actually move focus to
            // it.
            premiumButton.setFocusable(true);
            premiumButton.setFocusableInTouchMode(true);
            premiumButton.requestFocus();
        }
    }


    /**
     * The service receives the whole ScanObject as an extra, while ScanActivity receives only its
     * name under "scan_type". The service is started before the activity.
     */
    private void startFastScan() {
        Intent intentActivity = new Intent(MainActivity.this, ScanActivity.class);
        Intent intentService = new Intent(MainActivity.this, ScanService.class);
        ScanObject scanner = new FastScanType(getApplicationContext(), engine);

        startService(intentService.putExtra("scan_object", scanner));
        startActivity(intentActivity.putExtra("scan_type", scanner.getName()));
    }

    /**
     * Same as startFastScan but builds a FullScanType. It is reached only after the storage
     * permission check or on pre-M devices.
     */
    private void startFullScan() {
        Intent intentActivity = new Intent(MainActivity.this, ScanActivity.class);
        Intent intentService = new Intent(MainActivity.this, ScanService.class);
        ScanObject scanner = new FullScanType(getApplicationContext(), engine);

        startService(intentService.putExtra("scan_object", scanner));
        startActivity(intentActivity.putExtra("scan_type", scanner.getName()));
    }

    /**
     * Picks one of three shield states. No stored scan time gives warning. A nonzero threats_left
     * count gives alarm and shows the threat summary. Otherwise a scan older than the
     * scan_result_expiration resource gives warning, and a recent one gives OK.
     */
    private void updateShieldStatus(long currentTimeSeconds) {
        // scan_time is stored in milliseconds and converted to seconds, so it can be compared with
        // the seconds value passed in.
        long lastScanTime = Prefs.getLong("scan_time", 0L) / 1000L;
        int expirationConfig = getResources().getInteger(R.integer.scan_result_expiration);
        if (lastScanTime == 0L) {
            shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
            deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
            deviceStatusText.setText(R.string.device_status_warning);
            shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
            threatInfoLayout.setVisibility(View.GONE);
        } else {
            long threats = Prefs.getLong("threats_left", 0L);
            if (threats != 0L) {
                shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_alarm));
                deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
                deviceStatusText.setText(R.string.device_status_alarm);
                shieldImage.setContentDescription(getResources().getString(R.string.status_alarm));
                threatInfoLayout.setVisibility(View.VISIBLE);

                final String scanType = Prefs.getString("scan_type", "");
                final long threatsFound = Prefs.getLong("threats_found", 0L);
                final long filesScanned = Prefs.getLong("files_scanned", 0L);
                final long scanDuration = Prefs.getLong("scan_duration", 0L);

                // Exactly one threat picks the singular string, and any other count picks the
                // plural. The count is then formatted into that string.
                String threatstring = getResources().getString(threats == 1 ? R.string.threat_count : R.string.threat_counts);
                TextView threatInfoView = threatInfoLayout.findViewById(R.id.textThreatInfoMain);
                threatInfoView.setText(String.format(threatstring, String.valueOf(threats)));
                // The result extras are captured from Prefs now, when onStart draws the view. A
                // click later opens ResultActivity with these values.
                threatInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentResult = new Intent(MainActivity.this, ResultActivity.class);
                        intentResult.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentResult.putExtra("scan_type", scanType);
                        intentResult.putExtra("threats_found", threatsFound);
                        intentResult.putExtra("files_scanned", filesScanned);
                        // The start time is converted back to milliseconds from whole seconds, so
                        // any sub-second part of scan_time is lost.
                        intentResult.putExtra("scan_starttime", lastScanTime * 1000L);
                        intentResult.putExtra("scan_duration", scanDuration);
                        startActivity(intentResult);
                    }
                });
            } else {
                // The comparison is strict. For example, with a configured value of 100, a scan
                // exactly 100 seconds old still shows OK and one 101 seconds old shows warning.
                if (currentTimeSeconds - lastScanTime > expirationConfig) {
                    shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_warning));
                    deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning));
                    deviceStatusText.setText(R.string.device_status_warning);
                    shieldImage.setContentDescription(getResources().getString(R.string.status_warning));
                } else {
                    shieldImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shield_ok));
                    deviceStatusText.setTextColor(ContextCompat.getColor(this, R.color.okay));
                    deviceStatusText.setText(R.string.device_status_ok);
                    shieldImage.setContentDescription(getResources().getString(R.string.status_ok));
                }
                threatInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a case-insensitive target name to a screen. Unknown names do nothing.
     */
    private void openTarget(String target) {
        Class activityClass;
        switch (target.toLowerCase()) {
            case "settings":
                activityClass = SettingsActivity.class;
                break;
            case "premium":
                activityClass = PremiumActivity.class;
                break;
            case "license":
                activityClass = LicenseActivity.class;
                break;
            case "whitelist":
                activityClass = WhiteListActivity.class;
                break;
            case "about":
                activityClass = AboutActivity.class;
                break;
            case "result":
                // The result screen opens only while threats remain. Otherwise the target is
                // ignored.
                if (Prefs.getLong("threats_left", 0L) != 0L) activityClass = ResultActivity.class;
                else return;
                break;
            default:
                return;
        }
        Intent intent = new Intent(this, activityClass);

        if (activityClass == ResultActivity.class) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("scan_type", Prefs.getString("scan_type", ""));
            intent.putExtra("threats_found", Prefs.getLong("threats_found", 0L));
            intent.putExtra("files_scanned", Prefs.getLong("files_scanned", 0L));
            // Unlike the shield click path, this passes scan_time as stored, in milliseconds,
            // without rounding to seconds.
            intent.putExtra("scan_starttime", Prefs.getLong("scan_time", 0L));
            intent.putExtra("scan_duration", Prefs.getLong("scan_duration", 0L));
        }

        startActivity(intent);
    }

    /**
     * Fills in the last-scan date and type. The colour uses the same expiration resource as
     * updateShieldStatus.
     */
    private void updateLastScanInfo(long currentTimeSeconds) {
        long lastScanTime = Prefs.getLong("scan_time", 0L) / 1000L;
        int expirationConfig = getResources().getInteger(R.integer.scan_result_expiration);
        long timeDiff = currentTimeSeconds - lastScanTime;
        if (lastScanTime != 0L) {
            lastScanInfoText.setTextColor(ContextCompat.getColor(this, timeDiff > expirationConfig ? R.color.warning : R.color.okay));
            // The labels count elapsed seconds, not calendar days. For example, a scan 100000
            // seconds ago is 86400 or more but under 172800, so it shows "yesterday" even if it
            // ran on an earlier date.
            if (timeDiff < 86400L) {
                lastScanInfoText.setText(R.string.today);
            } else if (timeDiff >= 172800L) {
                lastScanInfoText.setText(AppUtils.formatDate(this.getApplicationContext(), lastScanTime * 1000L, false));
            } else {
                lastScanInfoText.setText(R.string.yesterday);
            }
        } else {
            lastScanInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
            lastScanInfoText.setText(R.string.last_scan_info);
        }

        // The type label shows the stored name, or the "none" string if no scan has been recorded.
        String scanType = Prefs.getString("scan_type", getResources().getString(R.string.last_scan_type_none));
        lastScanTypeText.setText(scanType);
    }

    /**
     * Public, and also called from onUpdateFinished, so it rereads everything from Prefs on each
     * call.
     */
    public void updateUpdateInfo() {
        long lastUpdate = (Prefs.getLong("last_update", 0L) / 1000L);
        int recommendedUpdateInterval = getResources().getInteger(R.integer.recommended_update_interval);
        // When this flag is set, the text is always marked up to date. A missing last_update is
        // stamped with the current time, so it displays as today.
        boolean signatureLoaded = Prefs.getBoolean("check_for_update", false);
        long currentTimeSeconds = System.currentTimeMillis() / 1000L;

        if (signatureLoaded) {
            if (lastUpdate == 0L) {
                Prefs.putLong("last_update", System.currentTimeMillis());
                lastUpdate = currentTimeSeconds;
            }
            updateToolTipText.setText(R.string.up_to_date);
            lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
        } else if (lastUpdate == 0L) {
            lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.alarm));
            lastUpdateInfoText.setText(R.string.last_update_info_never_updated);
            // Returns early so that a device that has never updated keeps the "never updated" text
            // instead of a date.
            return;
        } else {
            // Goes amber once the time since the last update passes the
            // recommended_update_interval resource.
            if (currentTimeSeconds - lastUpdate > recommendedUpdateInterval)
                lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.warning));
            else lastUpdateInfoText.setTextColor(ContextCompat.getColor(this, R.color.okay));
        }
        // Same elapsed-second thresholds as updateLastScanInfo.
        if (currentTimeSeconds - lastUpdate < 86400L) {
            lastUpdateInfoText.setText(R.string.today);
        } else if (currentTimeSeconds - lastUpdate >= 172800L) {
            lastUpdateInfoText.setText(AppUtils.formatDate(this.getApplicationContext(), lastUpdate * 1000L, false));
        } else {
            lastUpdateInfoText.setText(R.string.yesterday);
        }
    }

    @Override
    public void onUpdateStarted() {
        // Swaps the update tooltip for the progress bar. The null checks skip this if the views
        // are not bound yet.
        if (updateToolTipText != null && updateProgressBar != null) {
            updateToolTipText.setVisibility(View.GONE);
            updateProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdateIdle() {
    }


    @Override
    public void onUpdateFinished(int statusCode) {
        if (updateProgressBar != null && updateToolTipText != null) {
            updateProgressBar.setVisibility(View.GONE);
            updateToolTipText.setVisibility(View.VISIBLE);
        }
        // Status code 1 shows the failure text. updateUpdateInfo then refreshes the date line.
        if (statusCode == 1 && updateToolTipText != null) {
            updateToolTipText.setText(getString(R.string.update_failed));
        }
        updateUpdateInfo();
    }

    @Override
    public void onAccessibilityDialogRequested() {
        // Only records the request. The dialog is shown on the next onResume by
        // checkAccessibilityDialogFlag.
        Prefs.putBoolean("accessibility_dialog_call", true);
    }

    @Override
    public void onUpdateProgress() {
    }

    /**
     * The order matters: billing comes before the promo check, and findViews comes before
     * bindClickListeners and everything after them.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initBillingClient();
        findViews();
        bindClickListeners();
        initBaseUi();
        showEulaIfNeeded();
        checkPremiumPromo();
        showRateDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing manager and closes the engine. A close failure is only printed, and
        // the field is still cleared.
        billingManager.release();
        try {
            engine.close();
        } catch (EngineException e) {
            e.printStackTrace();
        }
        engine = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle bundle = new Bundle();
        if (requestCode == 1) {
            // Only the first result, for read access, decides between a full scan and a fast scan.
            // The log records 0 for granted and -1 for denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFullScan();
                bundle.putInt("ReadExternalStorage", 0);
            } else {
                startFastScan();
                bundle.putInt("ReadExternalStorage", -1);
            }
        }
        // The event is logged for every request code. For codes other than 1 the bundle is empty.
        Application.logEventWithBundle("Permissions", "Result", bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the check on every resume lets a dialog requested while the activity was in the
        // background appear on return.
        checkAccessibilityDialogFlag();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AlarmReceiver alarmReceiver = new AlarmReceiver();
        // A new receiver is created on every onStart and asked to schedule its daily alarm.
        alarmReceiver.scheduleDailyAlarm(this);

        try {
            engine = AvEngine.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            // Without an engine no scan can run, so any failure to get it stops the activity with
            // an unchecked exception.
            throw new RuntimeException("Fatal error: Engine couldn't be created.");
        }

        // The tooltip text is reset first, so a failure message from an earlier update doesn't
        // carry over.
        updateToolTipText.setText(R.string.update_tool_tip);

        // One timestamp is shared by both refreshes, so the shield and the last-scan line judge
        // expiry against the same moment.
        final long currentTimeSeconds = System.currentTimeMillis() / 1000L;

        updateShieldStatus(currentTimeSeconds);
        updateLastScanInfo(currentTimeSeconds);
        updateUpdateInfo();
        setupSwitches();
        checkLicense();
        runFirstRunSetup();
        // Runs after runFirstRunSetup, so flags that the first start writes are in place when
        // real-time settings are read.
        checkRealTimeSettings();

        // Open a target specified by an intent extra
        Intent intent = getIntent();
        if (intent.hasExtra("target")) {
            openTarget(getIntent().getStringExtra("target"));
            // The extra is removed after use, so a later onStart for the same intent doesn't open
            // the target again.
            getIntent().removeExtra("target");
        }
    }
}
