/*
 * Runs the protection settings screen. Four checkboxes mirror stored preference flags, and each
 * table row forwards its taps to its checkbox. Two info areas open dialogs that list notification
 * items or web protection rules. onCreate binds views, gets the AppMonitor instance, reads the
 * premium flag and registers a local broadcast receiver before it wires the listeners; onStart
 * restores the checkbox states from Prefs, and onResume refreshes the license row and may show the
 * accessibility prompt. Web protection is never switched here directly: checkbox changes go out as
 * local broadcasts, and incoming broadcasts can set the checkbox or ask for accessibility
 * permission.
 */
package com.fenremex.security.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.model.ProtectionItem;
import com.fenremex.security.model.ProtectionRule;
import com.fenremex.security.view.adapter.ProtectionItemAdapter;
import com.fenremex.security.view.adapter.ProtectionRuleAdapter;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.Prefs;
import com.fenremex.security.ui.activity.base.BaseActivity;

import java.util.Locale;

import engine.core.monitor.AppMonitor;
import engine.core.monitor.listener.AccessibilityListener;
import license.core.state.LicenseStatus;
import zms.activity.LicenseActivity;
import zms.activity.PremiumActivity;

/**
 * Implements AccessibilityListener so that AppUtils.requestAccessibility can call back
 * onAccessibilityRequested, which sets the flag that checkAccessibilityDialogFlag reads on the
 * next resume.
 */
public class SettingsActivity extends BaseActivity implements AccessibilityListener {
    private CheckBox webProtectionCheckBox;
    private CheckBox mobileUpdateCheckBox;
    private CheckBox realTimeCheckBox;
    private CheckBox antiKeyloggerCheckBox;
    private TableRow webProtectionRow;
    private TableRow antiKeyloggerRow;
    private TableRow realTimeRow;
    private TableRow mobileDataRow;
    private TableRow notificationsRow;
    private TableRow licenseRow;
    private TableRow aboutRow;
    private TableRow rateRow;

    private TextView licenseDescView;

    private RecyclerView notificationsRecycler;
    /**
     * Each tap builds a new RecyclerView over the notification items returned at that moment, so
     * the dialog reflects the current state. The field holds only the latest list until onDestroy
     * clears it. The padding values are raw pixels.
     */
    private View.OnClickListener notificationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissPopup();
            ProtectionItem[] protectionItems = AppUtils.getNotificationItems(getApplicationContext());
            notificationsRecycler = new RecyclerView(SettingsActivity.this);
            notificationsRecycler.setLayoutManager(new LinearLayoutManager(SettingsActivity.this));
            ProtectionItemAdapter adapter = new ProtectionItemAdapter(protectionItems);
            notificationsRecycler.setAdapter(adapter);
            notificationsRecycler.setPadding(24, 8, 24, 8);
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(getString(R.string.notification_settings))
                    .setView(notificationsRecycler)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    private RecyclerView webProtectionRecycler;
    private LinearLayout webProtectionLayout;
    /**
     * Each tap rebuilds the explanatory text and the rules list, stacks them in one vertical
     * LinearLayout and shows that layout as the body of a single dialog.
     */
    private View.OnClickListener webProtectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectionRule[] protectionRules = AppUtils.getWebProtectionRules(getApplicationContext());
            webProtectionRecycler = new RecyclerView(SettingsActivity.this);
            webProtectionRecycler.setLayoutManager(new LinearLayoutManager(SettingsActivity.this));
            ProtectionRuleAdapter adapter = new ProtectionRuleAdapter(
                    getApplicationContext(),
                    protectionRules);
            webProtectionRecycler.setAdapter(adapter);
            webProtectionRecycler.setPadding(24, 8, 24, 8);
            // The view is built from the application context, which carries no activity theme, so
            // its text color is set explicitly below.
            webProtectionMessageView = new TextView(getApplicationContext());
            webProtectionMessageView.setText(getString(R.string.web_protection_settings_message));
            webProtectionMessageView.setTextColor(ContextCompat.getColor(
                    getApplicationContext(),
                    R.color.tinted_black));
            webProtectionMessageView.setPadding(24, 8, 24, 8);
            webProtectionLayout = new LinearLayout(getApplicationContext());
            webProtectionLayout.setOrientation(LinearLayout.VERTICAL);
            webProtectionLayout.addView(webProtectionMessageView);
            webProtectionLayout.addView(webProtectionRecycler);
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(getString(R.string.web_protection_settings_title))
                    .setView(webProtectionLayout)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    private TextView webProtectionMessageView;
    private TextView rateDescView;
    /**
     * Set in onCreate through initAppMonitor. checkAccessibilityDialogFlag dereferences it from
     * onResume, which always runs after onCreate.
     */
    protected AppMonitor appMonitor;
    /**
     * Read once in onCreate. When true, taps on the premium-gated checkboxes open LicenseActivity
     * instead of PremiumActivity.
     */
    private boolean noPremiumContent;
    /**
     * Created and registered together with localBroadcaster in registerSettingsReceiver, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver settingsReceiver;
    private LocalBroadcastManager localBroadcaster;

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_settings, null);
    }

    /**
     * Closes the base class popup only if it is showing. Most tap and toggle handlers call this
     * first.
     */
    private void dismissPopup() {
        if (popupManager.isShowing()) {
            popupManager.dismiss();
        }
    }

    /**
     * The OK button calls performClick on the web protection checkbox. That toggles the box as a
     * user tap would, so its change listener runs and broadcasts the new state.
     */
    private void showAccessibilityDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_web_protection_accessibility_enabled_title));
        builder.setMessage(getString(R.string.dialog_web_protection_accessibility_enabled_desc));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webProtectionCheckBox.performClick();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The dialog shows at most once per request. It needs accessibility to be enabled, the web
     * protection box to be unchecked, and the flag from onAccessibilityRequested to be set. The
     * flag is cleared right after the dialog opens, so a later resume does not show it again. For
     * example, a user grants accessibility and returns: the dialog appears; on the next resume the
     * flag is false and nothing appears.
     */
    private void checkAccessibilityDialogFlag() {
        Prefs.getBoolean("web_protection", false);
        Prefs.getBoolean("wp_paused", false);
        boolean dialogCall = Prefs.getBoolean("accessibility_dialog_call", false);
        if (appMonitor.isAccessibilityEnabled(getApplicationContext())
                && !webProtectionCheckBox.isChecked()
                && dialogCall) {
            showAccessibilityDialog();
            Prefs.putBoolean("accessibility_dialog_call", false);
        }
    }

    /**
     * Chooses one of three row behaviours. A nonzero LicenseStatus state means licensed: -1 shows
     * the premium label, and any other value formats the stored license_last_time number.
     * Otherwise a non-empty active_sku_sub means a subscriber, and the row opens the store
     * subscription page for that sku. In the last case the row opens LicenseActivity. Every call
     * replaces the row's click listener. The method runs in both onCreate and onResume, so a
     * purchase made on another screen shows up on return.
     */
    private void updateLicenseRow() {
        final int licenseState = LicenseStatus.getState();
        if (licenseState != 0) {
            licenseRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
            String daysLeft;
            if (licenseState == -1) {
                daysLeft = getString(R.string.premium_license);
            } else {
                // Formats the long stored under license_last_time into license_premium_left with
                // the default locale; it is 0 when the pref is absent.
                daysLeft = String.format(Locale.getDefault(),
                        getString(R.string.license_premium_left),
                        Prefs.getLong("license_last_time", 0L));
            }
            licenseDescView.setText(daysLeft);
        } else if (!Prefs.getString("active_sku_sub", "").equals("")) {
            licenseRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(
                                    "https://play.google.com/store/account/subscriptions?sku="
                                            + Prefs.getString("active_sku_sub", "")
                                            + "&package=com.example.guardapp"));
                    startActivity(intent);
                }
            });
            licenseDescView.setText(R.string.license_subscriber);
        } else {
            licenseDescView.setText(getString(R.string.get_license));
            licenseRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SettingsActivity.this, LicenseActivity.class));
                }
            });
            licenseDescView.setText(getString(R.string.get_license));
        }
    }

    /**
     * Action names are the package name plus a suffix, so the senders must build them the same
     * way. For the set-checked action, setChecked is called only when the value differs. When it
     * does change, the checkbox's change listener runs and broadcasts handle_web_protection with
     * the new state. The display action requests accessibility permission only when its extra is
     * true.
     */
    private void initSettingsReceiver() {
        settingsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getPackageName() + ".web_protection_set_checked_intent")) {
                    boolean state = intent.getExtras().getBoolean(getPackageName() + ".web_protection_set_checked");
                    if (webProtectionCheckBox.isChecked() != state) {
                        webProtectionCheckBox.setChecked(state);
                    }
                } else if (intent.getAction().equals(getPackageName() + ".display_accessibility_dialog_intent")) {
                    boolean display = intent.getExtras().getBoolean(getPackageName() + ".display_accessibility_dialog");
                    if (!display) {
                        return;
                    }
                    requestAccessibilityPermission();
                }
            }
        };
    }

    private void loadPremiumFlag() {
        noPremiumContent = Prefs.getBoolean("nopremiumcontent", false);
    }

    /**
     * The web protection change listener sends through localBroadcaster. That listener can fire as
     * early as the setChecked calls in onStart, so this setup has to finish in onCreate.
     * LocalBroadcastManager delivers only within this process.
     */
    private void registerSettingsReceiver() {
        initSettingsReceiver();
        localBroadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".web_protection_set_checked_intent");
        filter.addAction(getPackageName() + ".web_protection_set_checked");
        filter.addAction(getPackageName() + ".handle_web_protection_intent");
        filter.addAction(getPackageName() + ".handle_web_protection");
        filter.addAction(getPackageName() + ".display_accessibility_dialog_intent");
        filter.addAction(getPackageName() + ".display_accessibility_dialog");
        localBroadcaster.registerReceiver(settingsReceiver, filter);
    }

    private void bindViews() {
        webProtectionCheckBox = findViewById(R.id.checkBoxWebProtection);
        mobileUpdateCheckBox = findViewById(R.id.checkBoxMobileUpdate);
        realTimeCheckBox = findViewById(R.id.checkBoxRealTime);
        antiKeyloggerCheckBox = findViewById(R.id.checkBoxAntiKeylogger);
        webProtectionRow = findViewById(R.id.tableRowWebProtection);
        antiKeyloggerRow = findViewById(R.id.tableRowAntiKeyLogger);
        realTimeRow = findViewById(R.id.tableRowRealTimeProtection);
        mobileDataRow = findViewById(R.id.tableRowMobileData);
        notificationsRow = findViewById(R.id.tableRowNotifications);
        licenseRow = findViewById(R.id.tableRowLicense);
        aboutRow = findViewById(R.id.tableRowAbout);
        rateRow = findViewById(R.id.tableRowRate);
    }

    private void initAppMonitor() {
        appMonitor = AppMonitor.getInstance(getApplicationContext());
    }

    private void openAboutScreen() {
        startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
    }

    /**
     * Stores the AND of the requested state and the premium pantikeylogger flag. Without premium
     * the stored value is therefore false. For example, checked true with pantikeylogger false
     * stores false.
     */
    private void setAntiKeyloggerEnabled(boolean checked) {
        boolean antiKeylogger = checked && isAntiKeyloggerEnabled();
        Prefs.putBoolean("anti_keylogger", antiKeylogger);
    }

    private void setMobileUpdatesEnabled(boolean enabled) {
        Prefs.putBoolean("mobile_updates", enabled);
    }

    /**
     * Counts web protection as active when the monitor service is running or when it is only
     * paused. This lets onStart keep the box checked during a pause.
     */
    public boolean isWebProtectionActive() {
        boolean paused = Prefs.getBoolean("wp_paused", false);
        return AppMonitor.getInstance(getApplicationContext()).isServiceRunning(getApplicationContext())
                || paused;
    }

    public void requestAccessibilityPermission() {
        AppUtils.requestAccessibility(this, this);
    }

    public boolean isAntiKeyloggerEnabled() {
        return Prefs.getBoolean("pantikeylogger", false);
    }

    public boolean isNoPremiumContent() {
        return noPremiumContent;
    }

    public boolean isRealTimeEnabled() {
        return Prefs.getBoolean("prealtime", false);
    }

    /**
     * Only when enabling is requested and the premium prealtime flag is true does this store true
     * and start real-time protection with argument 0. Any other case just stores false; this
     * method makes no stop call.
     */
    public void setRealTimeEnabled(boolean enable) {
        if (enable && isRealTimeEnabled()) {
            Prefs.putBoolean("realtime_protection", true);
            AppUtils.startRealTimeProtection(getApplicationContext(), 0);
        } else {
            Prefs.putBoolean("realtime_protection", false);
        }
    }

    /**
     * Sets the flag that checkAccessibilityDialogFlag uses on the next onResume.
     */
    @Override
    public void onAccessibilityRequested() {
        Prefs.putBoolean("accessibility_dialog_call", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initAppMonitor();
        loadPremiumFlag();
        registerSettingsReceiver();
        // CheckBox toggles its state before the click listener runs. Premium users return early
        // and keep the toggle. For others the box briefly becomes checked, and setRealTimeEnabled
        // stores false because prealtime is false. The box is then reverted to unchecked, which
        // stores false again. After that an analytics event is logged and the license or premium
        // screen opens.
        realTimeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRealTimeEnabled()) {
                    return;
                }
                boolean noPremiumContent = isNoPremiumContent();
                realTimeCheckBox.setChecked(false);
                Bundle bundle = new Bundle();
                bundle.putString("Source", "RealTimeSettings");
                Application.logEventWithBundle("Premium", "Click", bundle);
                Intent intent;
                if (noPremiumContent) {
                    intent = new Intent(SettingsActivity.this, LicenseActivity.class);
                } else {
                    intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                }
                // SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance of the
                // target forward instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        // Follows the same gating as the real-time listener. For non-premium users the brief check
        // stores anti_keylogger false through setAntiKeyloggerEnabled, and the box is then
        // reverted.
        antiKeyloggerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAntiKeyloggerEnabled()) {
                    return;
                }
                boolean noPremiumContent = isNoPremiumContent();
                antiKeyloggerCheckBox.setChecked(false);
                Bundle bundle = new Bundle();
                bundle.putString("Source", "AntiKeyloggerSettings");
                Application.logEventWithBundle("Premium", "Click", bundle);
                Intent intent;
                if (noPremiumContent) {
                    intent = new Intent(SettingsActivity.this, LicenseActivity.class);
                } else {
                    intent = new Intent(SettingsActivity.this, PremiumActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        // Broadcasts the requested state under handle_web_protection for whichever component acts
        // on it; this listener does not write the web_protection pref. When the box is checked,
        // is_web_protection_switch_checked is reset to false.
        webProtectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissPopup();
                Intent intent = new Intent(getPackageName() + ".handle_web_protection_intent");
                intent.putExtra(getPackageName() + ".handle_web_protection", isChecked);
                localBroadcaster.sendBroadcast(intent);
                if (isChecked) {
                    Prefs.putBoolean("is_web_protection_switch_checked", false);
                }
            }
        });
        antiKeyloggerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissPopup();
                setAntiKeyloggerEnabled(isChecked);
            }
        });
        mobileUpdateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissPopup();
                setMobileUpdatesEnabled(isChecked);
            }
        });
        // Runs on every state change, including the temporary toggle made by the gating click
        // listener above and the restore done in onStart.
        realTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissPopup();
                setRealTimeEnabled(isChecked);
            }
        });
        // Rows forward their taps through performClick, so the same click and change listeners run
        // as for a tap on the box itself, premium gating included.
        webProtectionRow.setOnClickListener(v -> webProtectionCheckBox.performClick());
        antiKeyloggerRow.setOnClickListener(v -> antiKeyloggerCheckBox.performClick());
        realTimeRow.setOnClickListener(v -> realTimeCheckBox.performClick());
        mobileDataRow.setOnClickListener(v -> mobileUpdateCheckBox.performClick());
        notificationsRow.setOnClickListener(notificationsClickListener);
        licenseDescView = findViewById(R.id.textViewLicenseDesc);
        updateLicenseRow();
        aboutRow.setOnClickListener(v -> openAboutScreen());
        rateDescView = findViewById(R.id.textRateDesc);
        // rate_desc is formatted with the app's label as read from the package manager.
        rateDescView.setText(getString(R.string.rate_desc,
                getApplicationInfo().loadLabel(
                        getPackageManager())));
        rateRow.setOnClickListener(v -> AppUtils.rateApp(SettingsActivity.this));
        // This local variable is separate from the webProtectionLayout field, which the info
        // listener replaces on each tap. Here the layout and its text only receive the listener.
        LinearLayout webProtectionLayout = findViewById(R.id.layoutWebProtectionText);
        TextView webProtectionText = findViewById(R.id.textSettingDescription0);
        webProtectionLayout.setOnClickListener(webProtectionClickListener);
        webProtectionText.setOnClickListener(webProtectionClickListener);
    }

    /**
     * Drops the references to the dialog views. Unregistering is wrapped so that a
     * RuntimeException is logged instead of ending the teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        notificationsRecycler = null;
        webProtectionRecycler = null;
        webProtectionMessageView = null;
        webProtectionLayout = null;
        try {
            localBroadcaster.unregisterReceiver(settingsReceiver);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLicenseRow();
        checkAccessibilityDialogFlag();
    }

    /**
     * Restores the checkboxes from Prefs. Web protection appears checked only when its pref is
     * true and the service is running or paused. When a stored value differs from a box's current
     * state, setChecked fires that box's change listener, which can broadcast or rewrite prefs.
     * For example, anti_keylogger true with pantikeylogger false leaves the box checked but stores
     * anti_keylogger false again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean webProtectionStatus = Prefs.getBoolean("web_protection", false);
        boolean mobileUpdateStatus = Prefs.getBoolean("mobile_updates", false);
        boolean realTimeStatus = Prefs.getBoolean("realtime_protection", false);
        boolean antiKeyloggerStatus = Prefs.getBoolean("anti_keylogger", false);
        boolean webProtectionSituation = webProtectionStatus && isWebProtectionActive();
        webProtectionCheckBox.setChecked(webProtectionSituation);
        mobileUpdateCheckBox.setChecked(mobileUpdateStatus);
        realTimeCheckBox.setChecked(realTimeStatus);
        antiKeyloggerCheckBox.setChecked(antiKeyloggerStatus);
    }
}
