/*
 * Shows a dialog whose title comes from the launch intent's "title" extra and which cannot be
 * cancelled. OPEN views the "url" extra in another app and CANCEL does nothing more, and either
 * button then finishes the activity. An intent without extras closes it at once.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class FirebaseNotificationActivity extends Activity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras no dialog is shown and the activity closes.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // getString returns null for an absent key, leaving the dialog without a title.
        final String title = getIntent().getExtras().getString("title");
        final String url = getIntent().getExtras().getString("url");


        new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton("OPEN", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A missing url, or one no app can view, only closes the activity.
                        if (url != null) {
                            Uri webpage = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            // Starts the viewer in a new task rather than on this short-lived
                            // activity's stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // Launch failure is only logged, and the activity still finishes
                                // below.
                                e.printStackTrace();
                            }
                        }
                        finish();

                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the activity, and no url is opened.
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

}
