/*
 * Shows a non-cancelable dialog built from the launching intent's title and url extras. OPEN tries
 * to view the url and then closes the activity, and CANCEL just closes it, so every path ends in
 * finish.
 */
package com.fenremex.security.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class FirebaseNotificationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without extras, no dialog is built and the activity closes.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        // Either extra may be null; a null title gives a dialog with no title text.
        final String title = getIntent().getExtras().getString( "title" );
        final String url = getIntent().getExtras().getString( "url" );

        AlertDialog.Builder dialog = new AlertDialog.Builder( this );
        dialog.setTitle( title );
        dialog.setPositiveButton( "OPEN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // A missing url, or one no app can view, only closes the activity.
                if ( url != null ) {
                    Uri uri = Uri.parse( url );
                    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                    // NEW_TASK lets the viewer start in its own task, apart from this activity.
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    try {
                        startActivity( intent );
                    } catch ( ActivityNotFoundException e ) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the viewer started.
                finish();
            }
        } );

        dialog.setNegativeButton( "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                finish();
            }
        } );
        // Back presses and outside taps do not dismiss the dialog, so the activity ends only
        // through one of the two buttons.
        dialog.setCancelable( false );
        dialog.show();
    }
}
