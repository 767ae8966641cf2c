/*
 * Shows a running ScanService scan and hands its outcome to ResultActivity. onResume binds with
 * flags 0, so it attaches only to a service that already exists; ScanServiceConnection keeps the
 * LocalBinder, sets bound and starts ProgressUpdateTask, which rereads counters, elapsed time and
 * the current file and reposts itself every refreshInterval milliseconds. When the binder reports
 * state 3, polling stops and ScanFinishTask runs once, copying the results into an Intent,
 * unbinding, stopping the service, opening ResultActivity and finishing. The bound and
 * finishScheduled flags keep the binder from being read while unbound and the finish from being
 * scheduled twice.
 */
package com.fenremex.security.ui.activity.scan;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.model.AppInfo;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.service.ScanService;
import com.fenremex.security.ui.activity.ResultActivity;
import com.fenremex.security.ui.activity.base.BaseActivity;

public class ScanActivity extends BaseActivity {

    /**
     * Runs on the main thread through a Handler and reposts itself until the scan reaches state 3
     * or the connection is lost.
     */
    private class ProgressUpdateTask implements Runnable {

        @Override
        public void run() {
            // Once unbound, the task returns without reposting, and polling is not restarted,
            // since startProgressUpdates only starts it while scanHandler is still null.
            if (!bound) {
                return;
            }
            int currentState = scanBinder.getState();
            long filesTotal = scanBinder.getFilesTotal();
            long filesScanned = scanBinder.getFilesScanned();
            long threatsFound = scanBinder.getThreatsFound();
            AppInfo result = scanBinder.getResult();
            double progress = 0;

            String filesScannedFormat = getResources().getString(R.string.val_files_scanned);
            filesScannedText.setText(String.format(filesScannedFormat, filesScanned, filesTotal));
            threatsFoundText.setText(String.valueOf(threatsFound));
            durationText.setText(AppUtils.formatDuration(getApplicationContext(), System.currentTimeMillis() - scanBinder.getStartTime()));

            // Icon and names change only when the binder reports a different path, compared
            // ignoring case; currentPath starts empty so the first result is always shown.
            if (result != null && !currentPath.equalsIgnoreCase(result.getPath())) {
                fileIconView.setImageDrawable(AppUtils.getIcon(ScanActivity.this, result));
                String appName = AppUtils.getAppName(getApplicationContext(), result.getPackageName());
                // Without a package name, or when no app name is found for it, the file name and
                // full path are shown instead.
                if (result.getPackageName() == null || appName == null) {
                    appNameText.setText(AppUtils.getFileName(result.getPath()));
                    packageText.setText(result.getPath());
                } else {
                    appNameText.setText(appName);
                    packageText.setText(result.getPackageName());
                }
                currentPath = result.getPath();
            }

            // Guards the division, so a scan that has not counted any files yet shows 0 rather
            // than dividing by zero.
            if (filesTotal == 0) {
                progress = 0;
            } else {
                // For example, 250 of 1000 files gives 25.0, shown through the scan_progress
                // format; 1 of 3 gives 33.33..., which the bar below truncates to 33.
                progress = 100 * ((double)filesScanned / (double)filesTotal);
            }

            String scanProgressFormat = getResources().getString(R.string.scan_progress);
            progressText.setText(String.format(scanProgressFormat, progress));
            overallProgressBar.setProgress((int)progress);

            // State 2 swaps the loading spinner for the file icon, scan animation and name fields;
            // the visibility test makes this happen only on the first poll in that state.
            if (currentState == 2 && loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.GONE);
                appIconLayout.setVisibility(View.VISIBLE);
                scanMaskView.startAnimation(scanAnimation);
                appNameText.setVisibility(View.VISIBLE);
                packageText.setVisibility(View.VISIBLE);
            }
            else if (currentState == 3 && !finishScheduled) {
                // Reached once thanks to finishScheduled; the finish task is posted 500 ms later,
                // and returning here ends polling.
                if (finishHandler == null) {
                    finishHandler = new Handler();
                }
                finishTask = new ScanFinishTask();
                progressHandler.postDelayed(finishTask, 500);
                finishScheduled = true;
                return;
            }
            // Reposts for the next refresh, using the interval from the scan_ui_refresh_interval
            // resource.
            progressHandler.postDelayed(this, refreshInterval);
        }
    }

    /**
     * Runs after the scan reports state 3; if the connection dropped meanwhile it retries every
     * 500 ms until bound again.
     */
    private class ScanFinishTask implements Runnable {
        @Override
        public void run() {
            if (!bound) {
                finishHandler.postDelayed(this, 500);
                return;
            }

            long scanDuration = scanBinder.getFinishTime() - scanBinder.getStartTime();

            // Elapsed time is floored at one second, e.g. a 400 ms scan is reported as 1000 ms.
            scanDuration = (scanDuration < 1000)? 1000 : scanDuration;

            // Clears anything still queued on finishHandler, including retry posts of this task.
            finishHandler.removeCallbacksAndMessages(null);

            Intent resultIntent = new Intent(ScanActivity.this, ResultActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing ResultActivity forward instead
            // of stacking another, and the extras carry the results it shows.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            resultIntent.putExtra("scan", scanBinder.getScanType());
            resultIntent.putExtra("scan_id", scanBinder.getScanId());
            resultIntent.putExtra("scan_type", scanBinder.getScanName());
            // All extras are read here because the binder reference is cleared just below.
            resultIntent.putExtra("app_info", scanBinder.getResult());
            resultIntent.putExtra("threats_found", scanBinder.getThreatsFound());
            resultIntent.putExtra("files_scanned",scanBinder.getFilesScanned());
            resultIntent.putExtra("scan_starttime", scanBinder.getStartTime());
            resultIntent.putExtra("scan_duration", scanDuration);

            if (bound) {
                if(serviceConnection != null){
                    getApplicationContext().unbindService(serviceConnection);
                }
                scanBinder = null;
                serviceConnection = null;
                bound = false;
            }
            // The service is stopped before the result screen opens and this activity finishes.
            stopService(new Intent(ScanActivity.this, ScanService.class));
            startActivity(resultIntent);
            finish();
        }
    }

    private class ScanServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Binding is asynchronous, so the binder and bound flag are only available from this
            // callback on.
            scanBinder = (ScanService.LocalBinder)binder;
            bound = true;
            long startTime = scanBinder.getStartTime();
            startTimeText.setText(AppUtils.formatTime(getApplicationContext(), startTime));
            // Polling is not restarted when the finish is already pending, e.g. after a reconnect.
            if (!finishScheduled) {
                startProgressUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinds only if still bound, then closes the screen since no more progress can be
            // read.
            if(bound){
                if(serviceConnection != null){
                    getApplicationContext().unbindService(serviceConnection);
                }
                bound = false;
            }
            finish();
        }
    };

    private ScanService.LocalBinder scanBinder;
    private ServiceConnection serviceConnection;
    /**
     * True only between onServiceConnected and an unbind; the tasks check it before reading the
     * binder.
     */
    private boolean bound;
    private TextView progressText;
    private TextView appNameText;
    private TextView packageText;
    private TextView filesScannedText;
    private TextView threatsFoundText;
    private TextView startTimeText;
    private TextView durationText;
    private AlertDialog abortDialog;
    private ProgressBar overallProgressBar;
    private Animation scanAnimation;
    private ImageView fileIconView;
    private ImageView scanMaskView;
    private ProgressBar loadingBar;
    private View appIconLayout;
    private View abortButtonLayout;
    /**
     * scanHandler posts only the first progress run; later runs and the finish task go through
     * progressHandler, while finishHandler serves ScanFinishTask's retries and cleanup.
     */
    private Handler scanHandler;
    private Handler finishHandler;
    private Handler progressHandler;
    private Runnable progressTask;
    private Runnable finishTask;
    /**
     * Set once the finish task is posted, so neither polling nor a new connection schedules it
     * again.
     */
    private boolean finishScheduled;
    /**
     * Milliseconds between progress refreshes, read from a resource in onCreate.
     */
    private int refreshInterval;
    /**
     * Path of the last file shown, so icon and name lookups run only when it changes.
     */
    private String currentPath;

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_scan, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_animation);
        TextView scanHeaderText = findViewById(R.id.textHeaderScan);
        loadingBar = findViewById(R.id.progressBarLoadingScan);
        appIconLayout = findViewById(R.id.layoutAppIconScan);
        fileIconView = findViewById(R.id.imageFileIconScan);
        scanMaskView = findViewById(R.id.imageScanMask);
        progressText = findViewById(R.id.textScanProgress);
        overallProgressBar = findViewById(R.id.progressBarOverallScan);
        appNameText = findViewById(R.id.textAppNameScan);
        packageText = findViewById(R.id.textPackageInfoScan);
        filesScannedText = findViewById(R.id.textValFilesScannedScan);
        threatsFoundText = findViewById(R.id.textValThreatsFoundScan);
        startTimeText = findViewById(R.id.textValScanStartTimeScan);
        durationText = findViewById(R.id.textValScanDurationScan);
        abortButtonLayout = findViewById(R.id.lytBtnAbortScan);
        appNameText.setVisibility(View.INVISIBLE);
        packageText.setVisibility(View.INVISIBLE);
        fileIconView.setImageDrawable(null);
        // The layout texts act as format strings and are filled with zeros until the first poll.
        filesScannedText.setText(String.format(filesScannedText.getText().toString(),0,0));
        durationText.setText(String.format(durationText.getText().toString(), 0, 0));

        String scanType = "";

        // A scan_type extra holding null leaves the header empty; with no extra the generic scan
        // job name is used.
        if (getIntent().hasExtra("scan_type")) {
            if (getIntent().getExtras().getString("scan_type") != null) {
                scanType = getIntent().getExtras().getString("scan_type");
            }
        } else {
            scanType = getString(R.string.scan_job_service);
        }
        scanHeaderText.setText(scanType);
        refreshInterval = getResources().getInteger(R.integer.scan_ui_refresh_interval);
        currentPath = "";

        // The connection is created here but bound only in onResume.
        serviceConnection = new ScanServiceConnection();
        bound = false;
        finishScheduled = false;

        abortButtonLayout.setOnClickListener(v -> showAbortDialog());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if the connection was not already released by the finish task or onResume.
        if(serviceConnection != null){
            getApplicationContext().unbindService(serviceConnection);
        }
        scanBinder = null;
        serviceConnection = null;
        bound = false;
        // Removes pending progress and finish runs so none of them touches the views after the
        // activity is destroyed.
        if (scanHandler != null && progressTask != null) {
            scanHandler.removeCallbacks(progressTask);
            scanHandler.removeCallbacksAndMessages(null);
        }
        if (progressHandler != null && progressTask != null) {
            progressHandler.removeCallbacks(progressTask);
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (finishHandler != null && finishTask != null) {
            finishHandler.removeCallbacks(finishTask);
            finishHandler.removeCallbacksAndMessages(null);
        }
        // Dismissed so the dialog does not outlive its activity.
        if (abortDialog != null && abortDialog.isShowing()) {
            abortDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flags 0 attach only to a ScanService that already exists rather than creating one; while
        // still bound this is skipped.
        if (!bound && serviceConnection != null) {
            getApplicationContext().bindService(new Intent(this, ScanService.class),
                    serviceConnection, 0);
        }
        // When the bound service reports it is not running, the screen unbinds and closes.
        if (scanBinder != null && !scanBinder.isRunning()) {
            if(serviceConnection != null){
                getApplicationContext().unbindService(serviceConnection);
            }
            // Nulled so onDestroy does not unbind a second time.
            serviceConnection = null;
            bound = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        showAbortDialog();
    }

    /**
     * Shared by the back key and the abort button; skipped while the activity is finishing.
     */
    private void showAbortDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.abort_scan))
                    .setMessage(getString(R.string.abort_scan_question))
                    .setPositiveButton(getString(R.string.abort_scan), (dialog, which) -> {
                        // Runs the default back action, which closes this screen, then asks the
                        // service to stop only if still bound and logs the abort with its scan id
                        // and type name.
                        ScanActivity.super.onBackPressed();
                        abortButtonLayout.setSelected(true);
                        if (bound) {
                            scanBinder.requestStop();
                            Bundle bundle = new Bundle();
                            bundle.putString("ScanID",scanBinder.getScanId());
                            bundle.putString("ScanName",getScanTypeName());
                            bundle.putString("Source","BackBtn");
                            Application.logEventWithBundle("ScanJobService","Abort",bundle);
                        }
                    })
                    .setNegativeButton(getString(R.string.continue_scanning), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            abortDialog = builder.create();
            abortDialog.show();
        }
    }
    /**
     * Maps the binder's scan type code to the label used in the abort event; "NULL" without a
     * binder, "Unknown" for codes outside 0 to 3.
     */
    private String getScanTypeName(){
        if (scanBinder == null){
           return "NULL";
        }
        switch (scanBinder.getScanType()){
            case 0: return "FastScan";
            case 1: return "FullScan";
            case 2: return "SingleScan";
            case 3: return "AutoScan";
            default: return "Unknown";
        }
    }
    /**
     * Starts polling at most once, guarded by scanHandler being null; the first run waits one
     * refresh interval.
     */
    private void startProgressUpdates() {
        if (scanHandler == null) {
            scanHandler = new Handler();
            if (progressHandler == null) {
                progressHandler = new Handler();
            }
            progressTask = new ProgressUpdateTask();
            scanHandler.postDelayed(progressTask, refreshInterval);
        }
    }
}
