/*
 * Shows the outcome of a finished scan and lets the user act on each detected threat. Threats come
 * from a single ThreatInfo intent extra when the scan type is 3, otherwise from results.dat in the
 * app files directory, one JSON object per line, and the same file is rewritten on every pause.
 * Two layouts are used, one for a clean result and one with a threat list and a delete-all button.
 * A file threat is removed with File.delete and, if that fails, through a granted storage tree; an
 * app threat is removed by launching the uninstaller. From onResume to onPause the activity holds
 * a started EngineManager and, when threats exist, a ThreatRefreshTask that shares the threats and
 * handledThreats lists and calls back into this activity.
 */
package com.fenremex.security.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.listener.ScanStateListener;
import com.fenremex.security.model.AppInfo;
import com.fenremex.security.model.ThreatInfo;
import com.fenremex.security.core.EngineManager;
import com.fenremex.security.view.ScanController;
import com.fenremex.security.view.adapter.ThreatAdapter;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.SdCardDeleter;
import com.fenremex.security.service.task.ThreatRefreshTask;
import com.fenremex.security.listener.ThreatSelectionListener;
import com.fenremex.security.listener.ScanCallback;
import com.fenremex.security.util.Prefs;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResultActivity extends AppCompatActivity implements ThreatSelectionListener, ScanStateListener, ScanCallback, View.OnClickListener {
    /**
     * Read from the "scan" extra, with -1 when absent. 3 means the single result arrives in the
     * intent, and 2 with no threats opens the package installer in onCreate.
     */
    private int scanType;
    private String scanId;
    private String scanTypeName;
    private AppInfo appInfo;
    private long threatsFound;
    /**
     * threatsFound, filesScanned, scanStartTime and scanDuration come from intent extras,
     * defaulting to 0, and are both shown on screen and written to Prefs in onPause.
     */
    private long filesScanned;
    private long scanStartTime;
    private long scanDuration;

    /**
     * Tree Uri picked through the Storage Access Framework; it stays null until a picker result
     * arrives with RESULT_OK, and once set, failed file deletions go through SdCardDeleter instead
     * of opening the picker again.
     */
    private Uri sdCardUri = null;
    /**
     * True while the tree picker is open; deleteThreat returns at once while it is set, and
     * onActivityResult clears it.
     */
    private AtomicBoolean deleting;
    /**
     * While true, setupThreatList does not finish the activity when the list has become empty.
     */
    private boolean deletingAll = false;

    /**
     * Fetched and started in onResume, then stopped and set to null in onPause, so it can only be
     * used while the activity is resumed.
     */
    private EngineManager whitelist;
    /**
     * Displayed list; ThreatRefreshTask gets this same object, and loadResults clears and refills
     * it in place.
     */
    private ArrayList<ThreatInfo> threats;
    /**
     * Threats deleted or whitelisted from this screen, kept without duplicates, and handed to
     * ThreatRefreshTask together with threats.
     */
    private ArrayList<ThreatInfo> handledThreats;
    private ScanController scanController;

    private RecyclerView threatList;
    private ThreatAdapter threatAdapter;
    private TextView threatListHeader;

    private Handler handler;
    private Runnable refreshTask;


    @TargetApi(21)
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 is the request code deleteThreat passes to startActivityForResult for the tree
        // picker.
        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                sdCardUri = data.getData();

                // takePersistableUriPermission accepts only the read and write grant flags, so the
                // persistable flag set on the request is left out here.
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContentResolver()
                        .takePersistableUriPermission(sdCardUri, takeFlags);
            }
            // Lifts the block set when the picker was launched, also when it was cancelled, so
            // later deleteThreat calls act again.
            deleting.set(false);
        }
    }

    /**
     * Builds a new adapter on every call rather than updating the old one. finish() only schedules
     * the close, so the adapter and the header are still set up on an empty list.
     */
    private void setupThreatList() {
        if (!hasThreats() && !deletingAll) {
            finish();
        }
        threatAdapter = new ThreatAdapter(getApplicationContext(), threats, this, this);
        threatList.setAdapter(threatAdapter);
        String header = getResources().getString(R.string.listheader_threats_found);
        // The header string is a format with one slot for the count, so 3 threats gives the header
        // with 3 filled in.
        threatListHeader.setText(String.format(header, threats.size()));
    }

    /**
     * Removes the threat at position. A null package name marks a file, which is deleted directly;
     * anything else is treated as an installed app and handed to the system uninstaller. Each
     * attempt logs a DetectThreat event, and at the end the threat is added to handledThreats.
     */
    private void deleteThreat(int position) {
        if (deleting.get()) {
            Log.d("deleteThreatLog", "1");
            return;
        }

        // Nothing checks position here, so callers must pass an index inside threats.
        ThreatInfo threat = threats.get(position);

        // if file
        if (threat.getPackageName() == null) {
            File file = new File(threat.getFilePath());


            // if classic file deletion failed (SD card case), ask for permission
            boolean success = file.delete();


            Bundle bundle = new Bundle();
            bundle.putString("ScanID", scanId);
            bundle.putString("Result", success ? "Success" : "Fail");
            bundle.putString("FileName", threat.getFilePath());
            bundle.putString("PackageName", threat.getPackageName());
            bundle.putString("ThreatName", threat.getThreatName());
            Application.logEventWithBundle("ScanJobService", "DetectThreat", bundle);

            // Only on API 21 and above is there a second attempt; on older versions a failed
            // delete stays failed.
            if (!success) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // With no tree granted yet, the picker is launched and deleting is set, which
                    // blocks further calls until the result comes back; the method still falls
                    // through and records the threat as handled.
                    if (sdCardUri == null) {
                        Log.d("deleteThreatLog", "4");
                        deleting.set(true);
                        // request for permission dialog to access SD
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                        this.startActivityForResult(intent, 42);
                        Toast.makeText(this.getApplicationContext(), "Please select root of external SD card", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("deleteThreatLog", "5");
                        // A second DetectThreat event is logged with the result of the tree-based
                        // delete, so one threat can produce a Fail event followed by a Success
                        // event.
                        SdCardDeleter deleter = new SdCardDeleter(getApplicationContext(), sdCardUri);
                        Log.d("deleteThreatLog", threat.getFilePath());
                        success = deleter.delete(new File(threat.getFilePath()));
                        Log.d("deleteThreatLog", "5_" + success);

                        bundle = new Bundle();
                        bundle.putString("ScanID", scanId);
                        bundle.putString("Result", success ? "Success" : "Fail");
                        bundle.putString("FileName", threat.getFilePath());
                        bundle.putString("PackageName", threat.getPackageName());
                        bundle.putString("ThreatName", threat.getThreatName());
                        Application.logEventWithBundle("ScanJobService", "DetectThreat", bundle);
                    }
                }
            }
        } else { // if APP
            Log.d("deleteThreatLog", "6");
            Uri packageURI = Uri.parse("package:" + threat.getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity does not wait for the uninstaller, so the lookup below sees the
            // package as it is at this moment: still installed gives "Cancel", and a
            // NameNotFoundException gives "Success".
            startActivity(uninstallIntent);

            Bundle bundle = new Bundle();
            bundle.putString("ScanID", scanId);
            bundle.putString("FileName", threat.getFilePath());
            bundle.putString("PackageName", threat.getPackageName());
            bundle.putString("ThreatName", threat.getThreatName());
            try {
                Log.d("deleteThreatLog", "7");
                getApplicationContext().getPackageManager().getPackageInfo(threat.getPackageName(), 0);
                bundle.putString("Result", "Cancel");
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("deleteThreatLog", "8");
                bundle.putString("Result", "Success");
                e.printStackTrace();
            }
            Application.logEventWithBundle("ScanJobService", "DetectThreat", bundle);


        }
        // contains relies on ThreatInfo equality, so a threat deleted and then whitelisted is
        // stored only once.
        if (!handledThreats.contains(threat)) {
            Log.d("deleteThreatLog", "9");
            handledThreats.add(threat);
        }

    }

    private void pauseScanner() {
        scanController.pause();
    }

    private boolean hasThreats() {
        return threats.size() > 0;
    }

    /**
     * Replaces the contents of threats with the lines of results.dat, each parsed by Gson.
     * Clearing first keeps repeated calls from onCreate and onResume from duplicating entries. A
     * missing or unreadable file surfaces as an IOException and is rethrown unchecked, which ends
     * the activity.
     */
    private void loadResults() {
        Gson formatter = new Gson();
        threats.clear();

        BufferedReader br = null;
        try {
            br = new BufferedReader(
                    new FileReader(getFilesDir() + File.separator + "results.dat")
            );

            String line;
            while ((line = br.readLine()) != null) {
                ThreatInfo threat = formatter.fromJson(line, ThreatInfo.class);
                threats.add(threat);
            }
        } catch (IOException ex) {
            ex.printStackTrace();

            throw new RuntimeException("Couldn't parse scan results.");
        } finally {
            IOUtils.closeQuietly(br);
        }

        // Every call logs one DetectThreat event per loaded threat, with no Result key, so each
        // reload logs the whole list again.
        for (ThreatInfo threat : threats) {
            Bundle bundle = new Bundle();
            bundle.putString("ScanID", scanId);
            bundle.putString("FileName", threat.getFilePath());
            bundle.putString("PackageName", threat.getPackageName());
            bundle.putString("ThreatName", threat.getThreatName());
            Application.logEventWithBundle("ScanJobService", "DetectThreat", bundle);
        }

    }

    /**
     * Picks the layout from hasThreats(); the two layouts use different view ids for the same five
     * summary fields, so each branch looks up its own set.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        TextView textValScanType;
        TextView textValThreatsFound;
        TextView textValFilesScanned;
        TextView textValScanStartTime;
        TextView textValScanDuration;

        if (!hasThreats()) {
            // if the result has no threats, display the "no threats found" layout
            setContentView(R.layout.activity_result_okay);

            textValScanType = findViewById(R.id.textValScanTypeResultOkay);
            textValThreatsFound = findViewById(R.id.textValThreatsFoundResultOkay);
            textValFilesScanned = findViewById(R.id.textValFilesScannedResultOkay);
            textValScanStartTime = findViewById(R.id.textValScanStartTimeResultOkay);
            textValScanDuration = findViewById(R.id.textValScanDurationResultOkay);
        } else {
            // otherwise, display the "threats found" layout and populate the list
            setContentView(R.layout.activity_result_alarm);

            textValScanType = findViewById(R.id.textValScanTypeResultAlarm);
            textValThreatsFound = findViewById(R.id.textValThreatsFoundResultAlarm);
            textValFilesScanned = findViewById(R.id.textValFilesScannedResultAlarm);
            textValScanStartTime = findViewById(R.id.textValScanTimeResultAlarm);
            textValScanDuration = findViewById(R.id.textValScanDurationResultAlarm);

            FrameLayout btnDeleteAll = findViewById(R.id.layoutButtonDeleteAllResult);
            btnDeleteAll.setOnClickListener(this);

        }

        textValScanType.setText(scanTypeName);
        textValThreatsFound.setText(String.valueOf(threatsFound));
        textValFilesScanned.setText(String.valueOf(filesScanned));
        textValScanStartTime.setText(AppUtils.formatTime(getApplicationContext(), scanStartTime));
        textValScanDuration.setText(AppUtils.formatDuration(getApplicationContext(), scanDuration));

        // Created for both layouts because onPause and onResume call detach and attach on it
        // unconditionally.
        scanController = new ScanController(this);

        // The clean layout has no list or header, so the list setup below is only reached when
        // threats exist.
        if (!hasThreats()) {
            return;
        }

        threatListHeader = findViewById(R.id.textThreatListHeader);

        threatList = findViewById(R.id.listThreatsResult);
        threatList.setLayoutManager(new LinearLayoutManager(this));
        // Any touch on the list pauses the scanner; returning false leaves the event unconsumed so
        // the RecyclerView still scrolls and handles taps.
        threatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pauseScanner();
                return false;
            }
        });


        setupThreatList();
    }

    /**
     * Writes threats back to results.dat in the format loadResults reads, one Gson JSON object per
     * line. A failed delete of the old file is only logged, since opening the PrintWriter
     * truncates the file anyway; if the writer cannot be opened, the method returns without
     * writing.
     */
    private void saveResults() {
        Gson formatter = new Gson();

        File file = new File(
                getFilesDir() + File.separator
                        + "results.dat"
        );

        if (file.delete()) {
            Log.d(ResultActivity.class.getName(), getString(R.string.delete_temp_file_success));
        } else {
            Log.e(ResultActivity.class.getName(), getString(R.string.delete_temp_file_error));
        }

        PrintWriter out;
        try {
            out = new PrintWriter(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return;
        }

        for (ThreatInfo threat : threats) {
            out.print(
                    formatter.toJson(threat) + "\n"
            );
        }

        IOUtils.closeQuietly(out);
    }


    @Override
    public void onThreatSelected(int position, boolean isApp) {
        showThreatActions(position, isApp);

    }

    /**
     * Asks before deleting every listed threat; the position argument is not read. With at most
     * one threat the single-threat message is used, otherwise the formatted one with the count.
     */
    @Override
    public void confirmDeleteAll(int position) {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setMessage((threats.size() <= 1)
                ? getString(R.string.delete_threat_confirm)
                : String.format(getString(R.string.delete_all_threats_confirm), threats.size())
        );

        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < threats.size(); i++) {
                    deleteThreat(i);
                }
            }
        });

        // Declining logs a "Cancel" result tagged with the source "DeleteAllBtn" and deletes
        // nothing.
        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putString("ScanID", scanId);
                bundle.putString("Result", "Cancel");
                bundle.putString("Source", "DeleteAllBtn");
                Application.logEventWithBundle("ScanJobService", "DetectThreat", bundle);
            }
        });
        adb.show();
    }

    /**
     * The item order sets the index the listener receives: 0 delete, 1 whitelist, 2 false-positive
     * report, 3 cancel. Index 3 matches no branch, so cancelling only closes the dialog.
     */
    public void showThreatActions(final int position, boolean isApp) {
        pauseScanner();

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.select_threat_action);
        adb.setItems(
                new String[]{
                        getString(R.string.delete_threat),
                        getString(R.string.whitelist_threat),
                        getString(R.string.report_fp_threat),
                        getString(R.string.cancel)
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        Bundle bundle;
                        ThreatInfo threat;
                        if (index == 0) { // deleting


                            deleteThreat(position);

                        } else if (index == 1) { // whitelist this threat
                            // The limit comes from an integer resource; once the engine's size has
                            // reached it, a toast is shown and nothing is added.
                            int whitelistLimit = getResources().getInteger(R.integer.whitelist_limit);

                            if (whitelist.size() >= whitelistLimit) {
                                Toast.makeText(getApplicationContext(), R.string.whitelist_full, Toast.LENGTH_SHORT).show();

                                return;
                            }

                            threat = threats.get(position);

                            // The file path is added to the engine and the threat is marked
                            // through AppUtils; the threat is also recorded as handled, while it
                            // stays in threats.
                            whitelist.add(threat.getFilePath());
                            AppUtils.markWhitelisted(threat);
                            if (!handledThreats.contains(threat)) {
                                handledThreats.add(threat);
                            }

                            bundle = new Bundle();
                            bundle.putString("ScanID", scanId);
                            bundle.putString("FileName", threat.getFilePath());
                            bundle.putString("PackageName", threat.getPackageName());
                            bundle.putString("ThreatName", threat.getThreatName());
                            Application.logEventWithBundle("WhiteList", "Add", bundle);
                        } else if (index == 2) { // send FP report
                            threat = threats.get(position);
                            AppUtils.sendFalsePositive(threat);

                            bundle = new Bundle();
                            bundle.putString("ScanID", scanId);
                            bundle.putString("FileName", threat.getFilePath());
                            bundle.putString("PackageName", threat.getPackageName());
                            bundle.putString("ThreatName", threat.getThreatName());
                            Application.logEventWithBundle("FalsePositive", "Send", bundle);
                        }
                    }
                });
        adb.show();
    }


    /**
     * Callback used when the list contents change; it rebuilds the adapter, which may close the
     * activity once the list is empty.
     */
    @Override
    public void refreshThreatList() {
        setupThreatList();
    }

    @Override
    public void onScanStopped() {
        pauseScanner();
    }


    /**
     * Only the delete-all button registers this listener, in setupViews and only on the threats
     * layout.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layoutButtonDeleteAllResult) {
            pauseScanner();

            confirmRemoveAll();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits all operations on the main thread, where loadResults and saveResults read and
        // write results.dat.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The lists, handler and deleting flag have to exist before loadResults and setupViews run
        // below.
        threats = new ArrayList<>();
        handledThreats = new ArrayList<>();
        handler = new Handler();

        deleting = new AtomicBoolean(false);

        scanType = getIntent().getIntExtra("scan", -1);

        scanId = getIntent().getStringExtra("scan_id");
        scanTypeName = getIntent().getStringExtra("scan_type");
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("app_info") != null) {
            appInfo = (AppInfo) getIntent().getExtras().getSerializable("app_info");
        }
        threatsFound = getIntent().getLongExtra("threats_found", 0);
        filesScanned = getIntent().getLongExtra("files_scanned", 0);
        scanStartTime = getIntent().getLongExtra("scan_starttime", 0);
        scanDuration = getIntent().getLongExtra("scan_duration", 0);


        // Type 3 expects a "scan_result" extra holding the single threat; every other type reads
        // results.dat and raises the scan_count preference by one, so a count of 4 becomes 5.
        if (scanType == 3) {
            ThreatInfo result = (ThreatInfo) getIntent().getExtras().getSerializable("scan_result");
            threats.add(result);
        } else {
            loadResults();

            Prefs.put("scan_count", Prefs.getInt("scan_count", 0) + 1);
        }

        // A type 2 scan that found nothing opens the installer for appInfo's APK, shared through
        // the FileProvider authority made of the package name plus ".fileprovider", and closes
        // this screen.
        if (scanType == 2 && !hasThreats()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Intent packageInstaller = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    packageInstaller.setData(FileProvider
                            .getUriForFile(
                                    this,
                                    getApplicationContext().getPackageName() + ".fileprovider",
                                    new File(appInfo.getApkPath())
                            )
                    );
                    packageInstaller.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(packageInstaller);

                    finish();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs even after finish() above, because finish() does not return early from onCreate.
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes only refreshTask; onPause has already cleared the handler whenever threats
        // existed.
        if (handler != null && refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    /**
     * Tears down what onResume set up and saves state. The Prefs values and results.dat let the
     * scan summary and remaining threats outlive this screen; threats_left is stored as a long.
     */
    @Override
    protected void onPause() {
        super.onPause();

        scanController.detach();

        if (hasThreats()) {
            // Passing null removes every pending callback and message on this handler, including
            // refreshTask. It runs only when threats exist, which are the only cases where
            // onResume posted one.
            handler.removeCallbacksAndMessages(null);
        }

        // Nulled after stopping so no code touches the engine while the activity is paused.
        whitelist.stop();
        whitelist = null;

        Prefs.put("scan_time", scanStartTime);
        Prefs.put("scan_type", scanTypeName);
        Prefs.put("threats_left", (long) threats.size());
        Prefs.put("threats_found", threatsFound);
        Prefs.put("files_scanned", filesScanned);
        Prefs.put("scan_duration", scanDuration);

        saveResults();
    }

    @Override
    protected void onResume() {
        // Reverses onPause: attaches the controller, starts the engine, schedules the refresh task
        // and reloads the list.
        super.onResume();

        scanController.attach();

        // Fetched before the refresh task is built, because the task keeps this reference.
        whitelist = EngineManager.getInstance();
        whitelist.start();

        if (hasThreats()) {
            // Built fresh on every resume with a 500 ms value, and first posted after the same 500
            // ms delay.
            refreshTask = new ThreatRefreshTask(
                    getApplicationContext(),
                    handler,
                    whitelist,
                    threats,
                    handledThreats,
                    500,
                    this
            );

            handler.postDelayed(refreshTask, 500L);
        }

        if (scanType == 3) {
            return;
        }

        // Reads back what the last onPause wrote, so the list is refilled in place with the
        // threats that remained.
        loadResults();
    }


    /**
     * Deletes every listed threat and removes each row from the adapter, with deletingAll set for
     * the whole loop so a list that empties does not close the activity in setupThreatList. The
     * header count is then taken from threats.size() after the loop.
     */
    public void confirmRemoveAll() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String sMsg = getResources().getString(R.string.remove_detected_threats);
        String sYes = getResources().getString(R.string.yes);
        String sNo = getResources().getString(R.string.no);
        adb.setMessage(sMsg);
        adb.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletingAll = true;

                for (int i = 0; i < threats.size(); i++) {
                    deleteThreat(i);
                    threatAdapter.removeItem(i);
                }

                deletingAll = false;
                String header = getResources().getString(R.string.listheader_threats_found);
                threatListHeader.setText(String.format(header, threats.size()));
            }
        });

        // A null listener means "No" only dismisses the dialog, with no event logged.
        adb.setNegativeButton(sNo, null);
        adb.show();
    }


}
