/*
 * Runs the settings screen. Four checkboxes (web protection, updates over mobile data, real-time
 * protection and anti-keylogger) keep their states in SettingsStore. Other rows open dialogs for
 * per-app notification and per-app web protection choices, a license row and an about row.
 * onCreate wires every listener once, and onStart then pushes the stored states into the boxes.
 * Because setChecked runs a box's change listener whenever the state actually changes, those
 * listeners also rewrite the store and may start services. The web protection state combines the
 * stored "web_protection" flag, the live WebProtectionManager state and the "wp_paused" flag.
 */
package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.msecurity.R;
import com.fenremex.security.receiver.WebProtectionStateReceiver;
import com.fenremex.security.ui.ActivityLifecycleHelper;
import com.fenremex.security.ui.AppListAdapter;
import com.fenremex.security.ui.WebProtectionAdapter;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.SettingsStore;
import com.fenremex.webprotectionlib.WebProtectionManager;

import java.util.Locale;

import zms.LicenseActivity;
import zms.PremiumActivity;
import zms.billing.LicenseChecker;

public class SettingsActivity extends Activity {

    /**
     * Checkbox views looked up in onCreate; onStart sets their checked state from the store on
     * every start.
     */
    private CheckBox webProtectionCheckBox, mobileUpdateCheckBox, realTimeCheckBox, antiKeyloggerCheckBox;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ActivityLifecycleHelper lifecycleHelper;

    /**
     * Counts a paused protection as active: returns true when the manager reports it running or
     * "wp_paused" is set, so onStart keeps a paused protection ticked instead of clearing it.
     */
    private boolean isWebProtectionActive()
    {
        WebProtectionManager webProtectionManager = WebProtectionManager.getInstance(this);
        boolean suspended = SettingsStore.getInstance(this).getBoolean("wp_paused", false);
        return (webProtectionManager.isActive()) || suspended;
    }

    /**
     * Applies the requested state and returns the state actually reached. Either direction first
     * clears "wp_paused", so any call ends a pause. Disabling stops the manager, resets
     * "notif_last_wp" to 0 and returns false. Enabling starts the manager only if it is not
     * already active and then returns isActive(), which is false when the start did not take
     * effect.
     */
    private boolean setWebProtectionEnabled(boolean enabled)
    {
        WebProtectionManager webProtectionManager = WebProtectionManager.getInstance(this);
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        settingsStore.putBoolean("wp_paused", false);
        if (!enabled)
        {
            webProtectionManager.stop();
            settingsStore.putLong("notif_last_wp", 0);
            return false;
        }
        else
        {
            if (!webProtectionManager.isActive())
            {
                webProtectionManager.start(this);
                return webProtectionManager.isActive();
            }
            else
                return true;
        }
    }

    /**
     * Checked by the web protection listener before any state change; when false the box is forced
     * off and never reaches setWebProtectionEnabled.
     */
    private boolean isWebProtectionSupported()
    {
        WebProtectionManager webProtectionManager = WebProtectionManager.getInstance(this);
        return webProtectionManager.isSupported();
    }


    /**
     * Opens a dialog listing apps from AppUtils.getAppItems, rebuilt on every open. Tapping a row
     * flips that item's enabled flag, writes it to the store under its package name at once and
     * redraws the list, so changes are saved without the OK button, which only dismisses the
     * dialog.
     */
    private View.OnClickListener notificationSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppListAdapter.AppItem[] items = AppUtils.getAppItems(SettingsActivity.this);
            ListView listView = new ListView(SettingsActivity.this);
            final AppListAdapter appListAdapter = new AppListAdapter(SettingsActivity.this, items);
            listView.setAdapter(appListAdapter);
            // setPadding takes raw pixels, not density-independent units.
            listView.setPadding(24, 8, 24, 8);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppListAdapter.AppItem selectedApp = (AppListAdapter.AppItem)parent.getItemAtPosition(position);
                    selectedApp.enabled = !selectedApp.enabled;
                    SettingsStore.getInstance(SettingsActivity.this).setNotificationEnabled(selectedApp.packageName, selectedApp.enabled);
                    appListAdapter.notifyDataSetChanged();
                }
            });
            AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
            dialog.setTitle(getString(R.string.notification_settings))
                    .setView(listView)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog.create().show();
        }
    };

    /**
     * Same pattern as the notification dialog, but for apps covered by web protection, with an
     * explanatory text placed above the list in a vertical layout. Per-app toggles are refused
     * with a toast while the stored "web_protection" flag is false, so they can only change after
     * protection has been enabled.
     */
    private View.OnClickListener webProtectionSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WebProtectionAdapter.WebProtectionItem[] items = AppUtils.getWebProtectionItems(SettingsActivity.this);
            ListView listView = new ListView(SettingsActivity.this);
            final WebProtectionAdapter webProtectionAdapter = new WebProtectionAdapter(SettingsActivity.this, items);
            listView.setAdapter(webProtectionAdapter);
            listView.setPadding(24, 8, 24, 8);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SettingsStore settingsStore = SettingsStore.getInstance(SettingsActivity.this);
                    if (!settingsStore.getBoolean("web_protection", false))
                        Toast.makeText(SettingsActivity.this, getString(R.string.enable_web_protection_first), Toast.LENGTH_SHORT).show();
                    else {
                        WebProtectionAdapter.WebProtectionItem selectedApp = (WebProtectionAdapter.WebProtectionItem)parent.getItemAtPosition(position);
                        selectedApp.enabled = !selectedApp.enabled;
                        SettingsStore.getInstance(SettingsActivity.this).setWebProtectionAppEnabled(selectedApp.packageName, selectedApp.enabled);
                        webProtectionAdapter.notifyDataSetChanged();
                    }
                }
            });
            TextView textView = new TextView(SettingsActivity.this);
            textView.setText(getString(R.string.web_protection_settings_message));
            textView.setPadding(24, 8, 24, 8);
            LinearLayout layout = new LinearLayout(SettingsActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(textView);
            layout.addView(listView);
            AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
            dialog.setTitle("Web Protection Settings")
                    .setView(layout)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog.create().show();
        }
    };

    /**
     * The "prealtime" and "pantikeylogger" permission flags are read once here; the listeners
     * capture these final copies, so a later change to either flag shows only when onCreate runs
     * again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flavor-specific layout
        if ("ZMS".equalsIgnoreCase("ZSO"))
            setContentView(R.layout.activity_settings_zso);
        else
            setContentView(R.layout.activity_settings);

        lifecycleHelper = new ActivityLifecycleHelper(this);
        final SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());
        final boolean realtimeAllowed = settingsStore.getBoolean("prealtime", false);
        final boolean antiKeyloggerAllowed = settingsStore.getBoolean("pantikeylogger", false);

        webProtectionCheckBox = (CheckBox)findViewById(R.id.chkWebProtection);
        mobileUpdateCheckBox = (CheckBox)findViewById(R.id.chkMobileUpdate);
        realTimeCheckBox = (CheckBox)findViewById(R.id.chkRealTime);
        antiKeyloggerCheckBox = (CheckBox)findViewById(R.id.chkAntiKeylogger);
        mFirebaseAnalytics = ((AnalyticsApplication) getApplication()).getFirebaseAnalytics();

        // The stored "nopremiumcontent" value chooses where the locked boxes lead: true opens
        // LicenseActivity, false opens PremiumActivity.
        final Boolean premiumFlag = settingsStore.getBoolean("nopremiumcontent", false);

        // When real-time protection is not allowed, a click undoes the tick that the click itself
        // produced. The change listener has already stored false, since realtimeAllowed is false.
        // The click also logs a Premium/Click analytics event tagged with its source, then opens
        // the license or premium screen.
        if (!realtimeAllowed) {
            realTimeCheckBox.setClickable(false);
            realTimeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    realTimeCheckBox.setChecked(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("Source", "RealTimeSettings");
                    AnalyticsApplication.logEvent(SettingsActivity.this, mFirebaseAnalytics, "Premium", "Click", bundle);
                    Intent intent;
                    if (premiumFlag)
                        intent = new Intent(SettingsActivity.this, LicenseActivity.class);
                    else
                        intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                    // Single-top plus reorder-to-front brings an existing instance of the target
                    // screen forward instead of stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }

        // Same locked behaviour as the real-time box, with its own analytics source tag.
        if (!antiKeyloggerAllowed) {
            antiKeyloggerCheckBox.setClickable(false);
            antiKeyloggerCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    antiKeyloggerCheckBox.setChecked(false);
                    Bundle bundle = new Bundle();
                    bundle.putString("Source", "AntiKeyloggerSettings");
                    AnalyticsApplication.logEvent(SettingsActivity.this, mFirebaseAnalytics, "Premium", "Click", bundle);
                    Intent intent;
                    if (premiumFlag)
                        intent = new Intent(SettingsActivity.this, LicenseActivity.class);
                    else
                        intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });
        }

        // Runs for user taps and for every setChecked that changes the state, including those
        // inside this listener. Example: the user ticks the box but the start fails, so
        // setWebProtectionEnabled returns false. setChecked(false) re-enters with isChecked false,
        // which stops protection, stores false and tries to unregister the receiver. The outer
        // call then stores false and tries again. An unregister of a receiver that is not
        // registered throws, and the catch below absorbs it.
        webProtectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore settingsStore = SettingsStore.getInstance(SettingsActivity.this);
                // Unsupported devices are forced off, and the description row is replaced with the
                // reason.
                if (!SettingsActivity.this.isWebProtectionSupported())
                {
                    webProtectionCheckBox.setChecked(false);
                    Toast.makeText(SettingsActivity.this, getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show();
                    ((TextView)findViewById(R.id.txtSettingDescription0)).setText(getString(R.string.web_protection_not_usable));
                }
                else
                {
                    // Nothing changes until the EULA flag in the store is set; an untick in that
                    // state is ignored.
                    if (settingsStore.getBoolean(getString(R.string.eula_key), false)) {
                        // A paused protection is shown ticked, so onStart replays true; that keeps
                        // the pause instead of restarting protection.
                        if (isChecked && settingsStore.getBoolean("wp_paused", false)) {
                            return;
                        }
                        // setChecked fires this listener again only when enabled differs from
                        // isChecked, that is when the manager did not reach the requested state.
                        boolean enabled = setWebProtectionEnabled(isChecked);
                        webProtectionCheckBox.setChecked(enabled);

                        WebProtectionStateReceiver receiver = WebProtectionStateReceiver.getInstance();
                        // Action of the broadcast the shared receiver listens for. Registering and
                        // unregistering both use the manager's own context, so the two calls refer
                        // to the same registration.
                        IntentFilter intentFilter = new IntentFilter("com.fenremex.webprotectionlib.WEB_PROTECTION_ACTIVE");

                        if(enabled) {
                            settingsStore.putBoolean("web_protection", true);
                            WebProtectionManager.getInstance(SettingsActivity.this).getContext().registerReceiver(receiver, intentFilter);
                        } else {
                            settingsStore.putBoolean("web_protection", false);
                            try {
                                // Throws when the receiver is not registered on that context, for
                                // example on an untick that follows a failed start; the exception
                                // is only logged.
                                WebProtectionManager.getInstance(SettingsActivity.this).getContext().unregisterReceiver(receiver);
                            } catch (Exception e) {
                                Log.d("WPR", "Not registered yet.");
                            }
                        }

                    }
                    else if (isChecked) {
                        // Unticks the box; the nested call with false lands here and does nothing.
                        webProtectionCheckBox.setChecked(false);
                        Toast.makeText(SettingsActivity.this, "You must agree EULA first", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The splash screen reads this stored value to decide whether an update may run over
        // mobile data.
        mobileUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore settingsStore = SettingsStore.getInstance(SettingsActivity.this);
                settingsStore.putBoolean("mobile_updates", isChecked);
            }
        });

        // Stores true and starts the real-time service (argument 0) only when the box is ticked
        // and the feature is allowed; every other case only stores false.
        realTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore settingsStore = SettingsStore.getInstance(SettingsActivity.this);
                if (isChecked && realtimeAllowed) {
                    settingsStore.putBoolean("realtime_protection", true);
                    AppUtils.startRealTimeService(SettingsActivity.this, 0);
                }
                else
                    settingsStore.putBoolean("realtime_protection", false);
            }
        });

        antiKeyloggerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore settingsStore = SettingsStore.getInstance(SettingsActivity.this);
                // Stores the tick ANDed with the permission flag, so a locked box always stores
                // false.
                settingsStore.putBoolean("anti_keylogger", isChecked && antiKeyloggerAllowed);
            }
        });

        // License section only for these flavors
        if ("ZMS".equalsIgnoreCase("ZMS")
                || "ZMS".equalsIgnoreCase("UOM")) {
            final TextView textViewLicense = (TextView) findViewById(R.id.textViewLicense);
            final TextView textViewLicenseDesc = (TextView) findViewById(R.id.textViewLicenseDesc);
            // A license state of 0 falls through to the subscriber and get-license branches below.
            // -1 shows the premium text. Any other value shows the "license_last_time" count
            // (default 0) in the license_premium_left format, using the device locale.
            int licenseState = LicenseActivity.getLicenseState(this);
            if (licenseState != 0) {
                if (licenseState == -1)
                    textViewLicenseDesc.setText(getString(R.string.premium_license));
                else {
                    long left = settingsStore.getLong("license_last_time", 0L);
                    textViewLicenseDesc.setText(String.format(Locale.getDefault(), getString(R.string.license_premium_left), left));
                }
            }
            else if (LicenseChecker.licenseTime != -1L) {
                textViewLicense.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(new StringBuilder().append("https://play.google.com/store/account/subscriptions?sku=")
                                        .append(LicenseChecker.sku)
                                        .append("&package=com.fenremex.msecurity")
                                        .toString()));
                        startActivity(intent);
                    }
                });
                textViewLicenseDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(new StringBuilder().append("https://play.google.com/store/account/subscriptions?sku=")
                                        .append(LicenseChecker.sku)
                                        .append("&package=com.fenremex.msecurity")
                                        .toString()));
                        startActivity(intent);
                    }
                });
                textViewLicenseDesc.setText(R.string.license_subscriber);
            }
            else {
                textViewLicenseDesc.setText(getString(R.string.get_license));
                textViewLicense.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SettingsActivity.this, LicenseActivity.class));
                    }
                });

                textViewLicenseDesc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SettingsActivity.this, LicenseActivity.class));
                    }
                });
            }
        }

        final TextView textViewAbout = (TextView) findViewById(R.id.textViewAbout);
        final TextView textViewAboutDesc = (TextView) findViewById(R.id.textViewAboutDesc);

        // The title and description rows of each section get the same click target, so a tap on
        // either works.
        textViewAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });

        textViewAboutDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });

        final TextView textViewNotifications = (TextView) findViewById(R.id.textViewNotifications);
        final TextView textViewNotificationDesc = (TextView) findViewById(R.id.textViewNotificationDesc);

        // Both notification rows share one listener instance; each tap builds a fresh dialog with
        // the current stored choices.
        textViewNotifications.setOnClickListener(notificationSettingsListener);

        textViewNotificationDesc.setOnClickListener(notificationSettingsListener);

        // The web protection text row and its description open the per-app dialog; the checkbox
        // itself is wired separately above.
        final LinearLayout lytWebProtectionText = (LinearLayout) findViewById(R.id.lytWebProtectionText);
        final TextView txtWebProtectionDescription = (TextView) findViewById(R.id.txtSettingDescription0);
        lytWebProtectionText.setOnClickListener(webProtectionSettingsListener);
        txtWebProtectionDescription.setOnClickListener(webProtectionSettingsListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lifecycle helper is created in onCreate, which runs before this, and is resumed
        // again in onResume.
        lifecycleHelper.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onCreate(new Bundle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads all four box states from the store each time the screen becomes visible. A stored
     * web protection flag is kept only if the manager is active or paused. For example, stored
     * true with protection stopped and not paused gives false; if the box was ticked, its listener
     * then runs with false and rewrites the store.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final SettingsStore settingsStore = SettingsStore.getInstance(SettingsActivity.this);
        boolean webProtectionEnabled = settingsStore.getBoolean("web_protection", false);
        boolean mobileUpdateEnabled = settingsStore.getBoolean("mobile_updates", false);
        boolean realTimeEnabled = settingsStore.getBoolean("realtime_protection", false);
        boolean antiKeyloggerEnabled = settingsStore.getBoolean("anti_keylogger", false);

        if(webProtectionEnabled) {
            webProtectionEnabled = isWebProtectionActive();
        }

        // Each setChecked that changes a box runs its listener, so a ticked real-time box can
        // start the service again here.
        webProtectionCheckBox.setChecked(webProtectionEnabled);
        mobileUpdateCheckBox.setChecked(mobileUpdateEnabled);
        realTimeCheckBox.setChecked(realTimeEnabled);
        antiKeyloggerCheckBox.setChecked(antiKeyloggerEnabled);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
