/*
 * Shows the About screen: the app version, the scanning engine's database version, a website link
 * and a EULA dialog. Views are bound in onCreate after the base setup. Version lookups and the two
 * mail buttons are wired in onStart, so each start re-reads both versions. The feedback and
 * personal-help buttons fill an HTML device summary into a mail intent, and a button hides itself
 * when no app can handle that intent.
 */
package com.fenremex.security.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.ui.activity.base.BaseActivity;

public class AboutActivity extends BaseActivity
{
    private TextView appVersionText;
    private TextView dbVersionText;
    private TextView siteLink;
    private TextView eulaLink;
    private TextView copyrightText;
    private Button feedbackButton;
    private Button personalHelpButton;

    /**
     * Must run before any listener is attached, since the fields stay null until then.
     */
    private void bindViews() {
        appVersionText = findViewById( R.id.textZMS );
        dbVersionText = findViewById( R.id.textViewDB );
        siteLink = findViewById( R.id.textSite );
        eulaLink = findViewById( R.id.textEULA);
        copyrightText = findViewById( R.id.textCopy);
        feedbackButton = findViewById(R.id.buttonFeedback);
        personalHelpButton = findViewById(R.id.buttonPersonalHelp);
    }

    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        bindViews();

        siteLink.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Application.logEvent("VisitWebsite", "Click");
                // startActivity here has no ActivityNotFoundException handling.
                Intent i = new Intent( Intent.ACTION_VIEW );
                i.setData( Uri.parse( "https://www.vendor.example/mobile-antivirus?utm_source=mobileapp" ) );
                startActivity( i );
            }
        } );

        // Visibility is set in code, so the link shows whatever the layout's initial state is.
        eulaLink.setVisibility( View.VISIBLE );
        eulaLink.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder( AboutActivity.this );

                builder.setTitle( getString( R.string.eula_title ) )
                        .setMessage( getString( R.string.eula_text ) )
                        .setPositiveButton( getString( R.string.close ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                dialog.dismiss();
                            }
                        } );
                // The only button just dismisses, so the dialog has no other effect.
                AlertDialog eulaDialog = builder.create();
                eulaDialog.show();
            }
        } );

    }

    @Override protected View inflateLayout() {
        // The null parent means the view is not attached to any root when it is inflated.
        return View.inflate( this, R.layout.activity_about, null );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        //  Находим версию пакета
        String versionName = "";

        try
        {
            // This is the version name of this app's own package. If the lookup fails, versionName stays
            // empty and the screen shows only the zmsver prefix.
            versionName = getApplicationContext().getPackageManager()
                                           .getPackageInfo( getPackageName(), 0 )
                                           .versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            Log.d( AboutActivity.class.getName(), "NameNotFoundException: " + e.getMessage() );
            e.printStackTrace();
        }

        //  показываем как текст на экране
        String zmsVersion = getResources().getString( R.string.zmsver );
        appVersionText.setText( zmsVersion + versionName );

        //  Находим версию датабазы
        int dbVersion = 0;

        try
        {
            // If the engine throws, dbVersion stays 0 and the screen shows the prefix followed by
            // 0.
            dbVersion = AvEngine.getInstance().getVersion();
        }
        catch ( EngineException e )
        {
            e.printStackTrace();
        }

        String dbv = getResources().getString( R.string.dbversion );
        dbVersionText.setText(dbv.concat(String.valueOf(dbVersion) ) );

        String operationSystemVersion = Build.VERSION.RELEASE;
        // Android release and device name go only into the mail body, not onto the screen.
        String deviceName = AppUtils.getDeviceName();

        // Final copies are needed because the anonymous listeners below capture these values.
        final int dbVersionValue = dbVersion;
        final String appVersion = versionName;

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The int database version is formatted through %s. The HTML is turned into styled
                // text by Html.fromHtml before it is used as the mail body.
                String text = String.format("<html><body>" +
                        "<small>Application Version: %s <br></br>" +
                        "Database Version: %s <br>" +
                        "Android Version: %s </br>"+
                        "<br>Device Name: %s </br>" +
                        "<br></br><br></br></small>" +
                        "</body></html>", (zmsVersion + appVersion), dbVersionValue, operationSystemVersion, deviceName );

                Intent intent = new Intent(  Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@vendor.example") );

                // The subject is the version prefix resource with Feedback appended directly, with
                // no separator.
                intent.putExtra(Intent.EXTRA_SUBJECT, zmsVersion +"Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml( text) );
                try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // Hiding the button stops the user from retrying when no mail app is installed; it
                // stays hidden until the activity is recreated.
                feedbackButton.setVisibility(View.GONE);

            }
            }
        });

        personalHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same summary as the feedback button; only the subject differs.
                String text = String.format("<html><body>" +
                        "<small>Application Version: %s <br></br>" +
                        "Database Version: %s <br>" +
                        "Android Version: %s </br>"+
                        "<br>Device Name: %s </br>" +
                        "<br></br><br></br></small>" +
                        "</body></html>", (zmsVersion + appVersion), dbVersionValue, operationSystemVersion, deviceName );

                final Intent intent = new Intent(  Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@vendor.example") );

                intent.putExtra(Intent.EXTRA_SUBJECT, zmsVersion +"Personal Help Request");
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml( text) );
                try{
                    startActivity(intent);
                    }
               catch (ActivityNotFoundException e)
               {
                   e.printStackTrace();
                   // Unlike the feedback button, this branch also prints the stack trace before
                   // hiding.
                   personalHelpButton.setVisibility(View.GONE);
               }
            }
        });
    }

}
