/*
 * Starts a scan of one file whose path comes from the data URI of the launching Intent, with no
 * screen of its own. It binds to ScanService with BIND_AUTO_CREATE; once connected it stops any
 * scan already running, unbinds, builds a FileScanTarget for the path, starts the service with it
 * and opens ScanActivity headed with the target's name, then finishes.
 */
package com.fenremex.security.ui.activity.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.fenremex.security.exception.EngineException;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.scan.FileScanTarget;
import com.fenremex.security.core.scan.ScanObject;
import com.fenremex.security.service.ScanService;

public class SingleScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getApplicationContext().bindService(new Intent(this, ScanService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    Intent scanService = new Intent(SingleScanActivity.this, ScanService.class);

                    // A scan already in progress is stopped so the new single-file scan replaces
                    // it.
                    if (((ScanService.LocalBinder)service).isRunning()) {
                        stopService(scanService);
                    }
                    // Unbound right away; the binder was needed only to check the running state.
                    getApplicationContext().unbindService(this);

                    ScanObject scanObject = null;

                    Intent scanActivity = new Intent(SingleScanActivity.this, ScanActivity.class);

                    try {
                        // A URI without a path leaves the path empty.
                        String path = "";
                        Uri data = getIntent().getData();
                        if(data.getPath() != null) {
                            path = data.getPath();
                        }

                        scanObject = new FileScanTarget(SingleScanActivity.this,
                                AvEngine.getInstance(), path);
                    } catch (EngineException e) {
                        e.printStackTrace();
                        finish();
                        return;
                    }
                    // The scan object reaches the service as an Intent extra, and its name becomes
                    // ScanActivity's header.
                    startService(scanService.putExtra("scan_object", scanObject));
                    startActivity(scanActivity.putExtra("scan_type", scanObject.getName()));
                    finish();
                }

                // Left empty because the connection is released as soon as it connects.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Failures while binding are only printed, and the activity stays open.
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is stored.
        super.onSaveInstanceState(outState);
    }
}
