package com.fenremex.security.ui.activity;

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


        // Without extras, no dialog is built.
        if (getIntent().getExtras() == null) {
            return;
        }

        // Both values are read once and captured by the button listeners.
        final String title = getIntent().getExtras().getString( "title" );
        final String url = getIntent().getExtras().getString( "url" );

        AlertDialog.Builder dialog = new AlertDialog.Builder( this );
        dialog.a( title );
        dialog.b( "OPEN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                Uri uri = Uri.parse( url );
                Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                // The viewer is started in its own task.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( intent );
                // This activity is closed once the link has been handed off, and also on cancel.
                finish();
            }
        } );

        dialog.a( "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                finish();
            }
        } );
        dialog.a( false );
        dialog.c();
    }
}
