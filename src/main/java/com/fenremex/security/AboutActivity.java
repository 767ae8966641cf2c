package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.msecurity.R;
import com.fenremex.security.exception.AvEngineException;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.ui.ActivityLifecycleHelper;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppUtils;

public class AboutActivity extends Activity {

    /**
     * Taken from the application in onCreate and read by every website click listener to log the
     * "VisitWebsite" event before the browser opens.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate, which always runs before onResume and onPause, so the forwarding calls
     * below never see null.
     */
    private ActivityLifecycleHelper mActivityLifecycleHelper;

    /**
     * These view fields are bound in onCreate and used again in onStart and in the click
     * listeners, so the layout must contain every id looked up there.
     */
    private TextView mVersionText;
    private TextView mDatabaseVersionText;
    private Button feedbackButton;
    private Button personalHelpButton;
    private TextView mWebsiteText;
    private TextView mEulaText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mActivityLifecycleHelper = new ActivityLifecycleHelper(this);
        // The cast requires the manifest's application class to be AnalyticsApplication or a
        // subclass, or onCreate throws ClassCastException.
        mFirebaseAnalytics = ((AnalyticsApplication) getApplication()).getFirebaseAnalytics();
        mVersionText = (TextView) findViewById(R.id.textViewZMS);
        mDatabaseVersionText = (TextView) findViewById(R.id.textViewDB);
        feedbackButton = (Button) findViewById(R.id.buttonFeedback);
        personalHelpButton = (Button) findViewById(R.id.buttonPersonalHelp);
        mWebsiteText = (TextView) findViewById(R.id.textViewSite);
        mEulaText = (TextView) findViewById(R.id.textViewEULA);
        final TextView textViewCopy = (TextView) findViewById(R.id.textViewCopy);
        // flavor key selecting the branded texts
        String appShortName = "ZMS";
        if ((appShortName).equalsIgnoreCase("WATCHDOG")) {
            String copyright = "© 2015-2019 Northwind Labs, LLC.";
            textViewCopy.setText(copyright);
        } else if ((appShortName).equalsIgnoreCase("TRUSTBOX")) {
            String copyright = "© Copyright | Bluefield A/S";
            textViewCopy.setText(copyright);
        } else if ((appShortName).equalsIgnoreCase("MYDATA")) {
            String copyright = "2019 © Copyright | Greyline";
            textViewCopy.setText(copyright);
        } else if ((appShortName).equalsIgnoreCase("MALWAREFOX")) {
            String copyright = "Copyright 2019 Redstone.";
            textViewCopy.setText(copyright);
        }
        // Each branded branch replaces the site text and installs a listener that logs before
        // launching the browser. Only the final else branch runs for "ZMS", and there the site
        // text stays as set in the layout.
        if ((appShortName).equalsIgnoreCase("WATCHDOG")) {
            mWebsiteText.setText("www.northwind.example");
            mWebsiteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(AboutActivity.this, mFirebaseAnalytics, "VisitWebsite", "Click");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.northwind.example"));
                    startActivity(intent);
                }
            });
        } else if ((appShortName).equalsIgnoreCase("TRUSTBOX")) {
            mWebsiteText.setText("www.bluefield.example");
            mWebsiteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(AboutActivity.this, mFirebaseAnalytics, "VisitWebsite", "Click");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bluefield.example"));
                    startActivity(intent);
                }
            });
        } else if ((appShortName).equalsIgnoreCase("MYDATA")) {
            mWebsiteText.setText("www.greyline.example");
            mWebsiteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(AboutActivity.this, mFirebaseAnalytics, "VisitWebsite", "Click");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.greyline.example"));
                    startActivity(intent);
                }
            });
        } else if ((appShortName).equalsIgnoreCase("MALWAREFOX")) {
            mWebsiteText.setText("www.redstone.example");
            mWebsiteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(AboutActivity.this, mFirebaseAnalytics, "VisitWebsite", "Click");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.redstone.example"));
                    startActivity(intent);
                }
            });
        } else{
            // This default branch is the only one that wires the licence link, so branded keys
            // never show it.
            mWebsiteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsApplication.logEvent(AboutActivity.this, mFirebaseAnalytics, "VisitWebsite", "Click");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme.example/mobile-antivirus?utm_source=mobileapp"));
                    startActivity(intent);
                }
            });
            // The licence view is made visible only here, so its layout visibility decides what
            // branded keys get.
            mEulaText.setVisibility(View.VISIBLE);
            mEulaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Initialize a new instance of AlertDialog builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);

                    // Set the alert dialog title
                    builder.setTitle(getString(R.string.eula_title));

                    // Display a message on alert dialog
                    builder.setMessage(getString(R.string.eula_text));

                    // Set the positive button text and click listener
                    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing closes only the dialog, and the about screen stays open.
                            dialog.dismiss();
                        }
                    });

                    // Finally, make the alert dialog using builder
                    AlertDialog dialog = builder.create();

                    // Display the alert dialog on interface
                    dialog.show();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded after the framework call, mirroring onResume.
        mActivityLifecycleHelper.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityLifecycleHelper.resume();
    }

    @Override
    protected void onStart() {
        // Work done here rather than in onCreate is redone on every start, so the database version
        // is re-read after returning to the screen, and the listeners are replaced with ones
        // holding the fresh values.
        super.onStart();

        // Stays empty if the package lookup fails, so the version line then shows only the app
        // name.
        String versionName = "";
        try {
            // Flags 0 ask for no extra package details. The lookup uses this app's own package
            // name, so the empty catch below is only there to satisfy the checked exception.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        String appShortName = "ZMS";
        final String appName;
        // "ZSO" is tested only here and not in onCreate. For "ZMS" the chain falls to the zmsver
        // resource. The branded names end in a space because no separator is added when the
        // version is appended.
        if ((appShortName).equalsIgnoreCase("ZSO")) {
            appName = getResources().getString(R.string.zsover);
        } else if ((appShortName).equalsIgnoreCase("WATCHDOG")) {
            appName = "Northwind Mobile Security ";
        } else if ((appShortName).equalsIgnoreCase("TRUSTBOX")) {
            appName = "Bluefield Go Guard ";
        } else if ((appShortName).equalsIgnoreCase("MYDATA")) {
            appName = "Greyline Mobile Security ";
        } else if ((appShortName).equalsIgnoreCase("MALWAREFOX")) {
            appName = "Redstone AntiMalware ";
        } else{
            appName = getResources().getString(R.string.zmsver);
        }
        // The name and version are joined directly, so a branded key with version "1.2.3" gives
        // its name, the trailing space, then "1.2.3".
        mVersionText.setText(appName + versionName);

        // Shows 0 when the engine throws, so the screen still opens without a loaded database.
        int databaseVersionCode = 0;
        try {
            databaseVersionCode = AvEngine.getInstance(this).getDatabaseVersion();
        } catch (AvEngineException e) {
            // keep database version 0
        }
        String strDv = getResources().getString(R.string.dbversion);
        String strDvc = String.valueOf(databaseVersionCode);
        // With the fallback this displays the dbversion prefix followed by "0".
        mDatabaseVersionText.setText(strDv + strDvc);

        // Default support address. The branded branches replace it, and "ZMS" keeps it.
        String mailto = "mailto:support@acme.example";
        if ((appShortName).equalsIgnoreCase("WATCHDOG")) {
            mailto = "mailto:mobile@northwind.example";
        } else if ((appShortName).equalsIgnoreCase("TRUSTBOX")) {
            mailto = "mailto:info@bluefield.example";
        } else if ((appShortName).equalsIgnoreCase("MYDATA")) {
            mailto = "mailto:info@greyline.example";
        } else if ((appShortName).equalsIgnoreCase("MALWAREFOX")) {
            mailto = "mailto:support@redstone.example";
        }
        // mailto is reassigned above, so the listeners need a final copy to capture. The version
        // and database values get final copies for the same reason.
        final String emailAddress = mailto;
        final String androidVersion= Build.VERSION.RELEASE;
        final String deviceName = AppUtils.getDeviceName();

        final String finalVersionName = versionName;
        // Captured with the version name so both mail bodies report the values read in this
        // onStart.
        final int finalDatabaseVersionCode = databaseVersionCode;
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Placeholders fill in this order: app name plus version, database version,
                // Android release, device name. The int fills a %s as its decimal string, and
                // Html.fromHtml turns the markup into styled text for the mail body.
                String emailBody = String.format("<html><body>" +
                                "<small>"+"Application Version: %s <br></br>"+"Database Version: %s <br>"+"Android Version: %s </br><br>"+"Device Name: %s </br><br></br><br></br>"+"</small>"+
                                "</body></html>",appName + finalVersionName ,finalDatabaseVersionCode,androidVersion, deviceName);

                // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme, and
                // the address comes from the URI, not from an extra.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(emailAddress));
                // The subject has no separator of its own, so a branded name's trailing space
                // gives, for example, "Name Feedback".
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + "Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(emailBody));

                // If no app accepts the intent the button is hidden, and nothing in this activity
                // shows it again.
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // no app can handle the mail intent
                    feedbackButton.setVisibility(View.GONE);
                }
            }
        });
        // Same body and address as the feedback button. Only the subject and which button hides on
        // failure differ.
        personalHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailBody = String.format("<html><body>" +
                                "<small>"+"Application Version: %s <br></br>"+"Database Version: %s <br>"+"Android Version: %s </br><br>"+"Device Name: %s </br><br></br><br></br>"+"</small>"+
                                "</body></html>",appName + finalVersionName ,finalDatabaseVersionCode,androidVersion, deviceName);

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(emailAddress));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + "Personal Help Request");
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // no app can handle the mail intent
                    personalHelpButton.setVisibility(View.GONE);
                }
            }
        });
    }
}
