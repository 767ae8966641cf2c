/*
 * Runs one antivirus scan at a time as an Android service. onStartCommand stops any earlier scan,
 * takes the scan object from the intent, resets the counters and starts ScanRunnable on a new
 * thread. That thread walks the scan object item by item and passes this service in, so scan
 * responses reach onThreatDetected. That method may ask a remote lookup for a second opinion,
 * counts threats and writes them as JSON lines to results.dat. A repeating timer pushes progress
 * to the reporters until the state reaches 3, and bound clients read the shared counters through
 * LocalBinder.
 */
package com.fenremex.security.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.listener.ScanCallback2;
import com.fenremex.security.model.AppInfo;
import com.fenremex.security.model.ScanResponse;
import com.fenremex.security.model.ThreatInfo;
import com.fenremex.security.core.AvEngine;
import com.fenremex.security.core.EngineManager;
import com.fenremex.security.core.scan.ScanObject;
import com.fenremex.security.core.scan.ScanObjectImpl;
import com.fenremex.security.exception.EngineException;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.Prefs;
import com.fenremex.security.service.helper.scan.LogReporter;
import com.fenremex.security.service.helper.scan.ProgressNotifier;
import com.fenremex.security.service.helper.scan.ProgressReporter;
import com.fenremex.security.service.helper.scan.StatusReporter;
import com.fenremex.security.service.task.ScanInterruptTask;
import com.fenremex.security.ui.activity.ResultActivity;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.io.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanService extends Service implements ScanListener, ScanCallback2 {
    public IBinder binder;
    private   Thread        scanThread   = null;
    private   String        scanId;
    /**
     * 0 is FastScan, 1 FullScan, 2 SingleScan and 3 AutoScan, as named in startScanThread. Type 3
     * skips progress reporting, the results file and the reporter cancel, and ends in finishScan.
     */
    private   int           scanType;
    private   String        scanName;
    private   String        appName      = null;
    private   ThreatInfo    lastThreat   = null;
    private   long          filesScanned;
    private   Gson            formatter;
    private   PrintWriter     resultWriter = null;
    private ScanObject    scanObject;
    private ProgressReporter  progressReporter;
    private StatusReporter    statusReporter;
    private Disposable timerSubscription;

    private boolean        running;
    private EngineManager engine;

    /**
     * These are written by the scan thread and read by the binder getters and the main-thread
     * timer, hence volatile.
     */
    private   volatile long      threatsFound;
    private   volatile AppInfo   lastResult;
    /**
     * 0 after a reset, 1 while counting files and 2 while scanning. It becomes 3 once finished or
     * after stopScan(true), and the progress timer disposes itself on seeing 3.
     */
    private   volatile int       scanState;
    private   volatile long      startTime;
    private   volatile long      finishTime;
    private   volatile long      filesTotal;

    /**
     * Looks up the file at path by its MD5, sent as a query parameter on a URL built from string
     * resources, and parses the whole response body as one JSON object. It runs on the scan
     * thread, so an interrupted scan gets an empty object. onThreatDetected treats that as no
     * threat because it lacks the r key.
     */
    private JSONObject queryThreatInfo(String path) throws IOException, JSONException {
        if (Thread.currentThread().isInterrupted()) {
            return new JSONObject();
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getString(R.string.cs_scheme))
               .authority(getString(R.string.cs_authority))
               .appendPath(getString(R.string.cs_path))
               .appendQueryParameter(getString(R.string.cs_md5_parameter),
                                     AppUtils.fileMd5(path));

        URL url = new URL(builder.build().toString());

        StringBuilder jsonStringBuilder = new StringBuilder();

        BufferedReader reader = new BufferedReader(
            new InputStreamReader(url.openStream())
        );

        try {
            // Line breaks are dropped while joining, and JSON does not need them between tokens.
            for (String line; (line = reader.readLine()) != null;) {
                jsonStringBuilder.append(line);
            }
        } finally {
            reader.close();
        }

        return new JSONObject(jsonStringBuilder.toString());
    }

    /**
     * Ends an auto scan. With no threats it shows the app-safe status for appName; otherwise it
     * opens ResultActivity with the last threat and the counters. Either way the service leaves
     * the foreground, keeping its notification, and stops itself.
     */
    private void finishScan() {
        if (threatsFound == 0) {
            reportStatus(getResources().getString(R.string.appsafe), appName);
        } else {
            final long duration = System.currentTimeMillis() - startTime;
            final Intent resultIntent = new Intent(this, ResultActivity.class);
            resultIntent.putExtra("scan", 3);
            resultIntent.putExtra("scan_result", lastThreat);
            resultIntent.putExtra("app_info", ((ScanObjectImpl) scanObject).getAppInfo());
            resultIntent.putExtra("scan_type", scanName);
            resultIntent.putExtra("threats_found", threatsFound);
            resultIntent.putExtra("files_scanned", filesScanned);
            resultIntent.putExtra("scan_starttime", startTime);
            // The duration is floored at one second: a 400 ms scan is reported as 1000, and a 2500
            // ms scan as 2500.
            resultIntent.putExtra("scan_duration", duration < 1000 ? 1000 : duration);
            // NEW_TASK is needed to start an activity from a service context.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(resultIntent);
        }

        stopForeground(false);
        stopSelf();
    }

    /**
     * Called from onCreate, so the binder exists before onBind returns it and before
     * onThreatDetected locks on it.
     */
    private void initSession() {
        Prefs.put("is_scan_service_active", true);
        running = true;
        binder = new LocalBinder();
        formatter = new Gson();
        initReporters();
    }

    private void initReporters() {
        progressReporter = new ProgressNotifier();
        statusReporter = new LogReporter();

        progressReporter.attach(this);
        statusReporter.attach(this);
    }

    /**
     * Auto scans have no progress display, so nothing is sent for type 3.
     */
    private void reportProgress() {
        if (scanType == 3) {
            return;
        }

        progressReporter.update(scanName, scanState, filesTotal, filesScanned, this);
    }

    /**
     * Each run gets a fresh UUID. LocalBinder.getScanId returns it, and the Finish event reuses
     * it, so Start and Finish events share an ID.
     */
    private void startScanThread() {
        scanId = UUID.randomUUID().toString();

        // This local name is only for analytics. It shadows the scanName field, which keeps the
        // scan object's own name.
        String scanName;

        switch (scanType) {
            case 0:
                scanName = "FastScan";
                break;
            case 1:
                scanName = "FullScan";
                break;
            case 2:
                scanName = "SingleScan";
                break;
            case 3:
                scanName = "AutoScan";
                break;
            default:
                scanName = "Unknown";
                break;
        }

        Bundle params = new Bundle();
        params.putString("ScanID", scanId);
        params.putString("ScanName", scanName);
        Application.logEventWithBundle("ScanJobService", "Start", params);
        scanThread = new Thread(new ScanRunnable());
        scanThread.start();
    }


    /**
     * Mirrors reportProgress: auto scans never showed progress, so their reporters are left alone.
     */
    private void stopReporters() {
        if (scanType == 3) {
            return;
        }

        progressReporter.cancel();
        statusReporter.cancel();

    }

    @Override
    public void onForegroundNotification(int id, Notification notification) {
        startForeground(id, notification);
    }

    /**
     * Handles one scan response. Paths on the engine's ignore list are dropped; otherwise the
     * response's AppInfo becomes lastResult. A local positive counts as a threat directly. A local
     * negative or Clean verdict for an item with a package name is rechecked remotely and counts
     * only if the reply has r set to true. JSON or network errors are printed, and the response is
     * dropped before anything is counted.
     */
    @Override
    public void onThreatDetected(ScanResponse response) {
        // engine is set to null at the end of each scan run, so it is fetched again here on
        // demand.
        if (engine == null) {
            engine = EngineManager.getInstance();
        }

        if (engine.isIgnored(response.getAppInfo().getPath())) {
            return;
        }

        // This is the same monitor as LocalBinder.getResult, which synchronizes on the binder
        // itself.
        synchronized (binder) {
            lastResult = response.getAppInfo();
        }

        try {
            JSONObject rJson = new JSONObject(response.getResult());
            // Read before the branch, so a result without threat_name throws JSONException and the
            // response is skipped, even when result is false.
            final String threatName = rJson.getString("threat_name");
            ThreatInfo threatInfo;

            if (!rJson.getBoolean("result") || threatName.equalsIgnoreCase("Clean")) {
                if (response.getAppInfo().getPackageName() == null) {
                    return;
                }

                // Local engine found nothing; ask the cloud service about this app
                rJson = queryThreatInfo(response.getAppInfo().getPath());

                if (!rJson.has("r") || !rJson.getBoolean("r")) {
                    return;
                }

                threatInfo = new ThreatInfo(rJson.getString("tn"), response.getAppInfo().getPath(),
                        response.getAppInfo().getPackageName());
                threatsFound++;

                // Auto scans keep only the most recent threat for finishScan. They never touch
                // resultWriter, which is null for them.
                if (scanType == 3) {
                    lastThreat = threatInfo;
                    return;
                }

                // Each threat becomes one Gson-serialized line in results.dat.
                resultWriter.print(formatter.toJson(threatInfo) + "\n");
            } else {
                threatsFound++;
                threatInfo = new ThreatInfo(threatName, response.getAppInfo().getPath(),
                        response.getAppInfo().getPackageName());

                if (scanType == 3) {
                    lastThreat = threatInfo;
                    return;
                }

                resultWriter.print(formatter.toJson(threatInfo) + "\n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reportStatus(String part, String msg) {
        statusReporter.show(part, msg);
    }

    @Override
    public void setForegroundMode(boolean mode) {
        stopForeground(mode);
    }

    /**
     * Interrupts a live scan thread, cancels the reporters and starts a ScanInterruptTask for that
     * thread. With finished true, as from LocalBinder.requestStop, the state is forced to 3 and a
     * final progress update is sent. onStartCommand and onDestroy pass false, so no finish is
     * reported.
     */
    public void stopScan(boolean finished) {
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
            stopReporters();
            new ScanInterruptTask(scanThread).execute(5000);
        }

        if (finished) {
            scanState = 3;
            finishTime = System.currentTimeMillis();
            reportProgress();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        initSession();
    }

    @Override
    public void onDestroy() {
        Prefs.put("is_scan_service_active", false);

        if (resultWriter != null) {
            IOUtils.closeQuietly(resultWriter);
        }

        stopScan(false);
        stopReporters();
        if (timerSubscription != null && !timerSubscription.isDisposed())
            timerSubscription.dispose();
        running = false;
    }

    /**
     * Starts a new scan from the intent. Any scan still running is stopped first, and an intent
     * without extras reuses the previous scanObject. An engine failure becomes a RuntimeException
     * thrown out of this method. Non-auto scans get a fresh results.dat; then the counters are
     * reset, state 0 is reported and the scan thread starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopScan(false);

        if (intent.getExtras() != null) {
            scanObject = (ScanObject) intent.getExtras().getSerializable("scan_object");
        }

        try {
            if (scanObject != null) {
                scanObject.setEngine(AvEngine.getInstance());
                scanObject.setContext(this);
            }
        } catch (EngineException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't get engine instance.");
        }

        if (scanObject != null) {
            scanType = scanObject.getType();
            scanName = scanObject.getName();
        }

        // appname is read only for auto scans, where finishScan shows it in the safe status.
        if (scanType == 3 && intent.getExtras() != null) {
            appName = intent.getExtras().getString("appname");
        }

        engine = EngineManager.getInstance();
        engine.reload();

        if (scanType != 3) {
            final File result = new File(getFilesDir() + File.separator + "results.dat");

            // A failed delete is only logged, since opening the PrintWriter below truncates the
            // file anyway.
            if (result.delete()) {
                Log.d(ScanService.class.getName(), getString(R.string.delete_temp_file_success));
            } else {
                Log.e(ScanService.class.getName(), getString(R.string.delete_temp_file_error));
            }

            // Closes the previous scan's writer so it is not left open when replaced.
            if (resultWriter != null) {
                IOUtils.closeQuietly(resultWriter);
            }

            try {
                resultWriter = new PrintWriter(result);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException(getString(R.string.couldnt_save_scan_results));
            }
        }

        filesTotal = 0;
        filesScanned = 0;
        threatsFound = 0;
        lastResult = null;
        scanState = 0;

        reportProgress();
        startScanThread();

        // If the process is killed, the system restarts the service with this same intent, so the
        // scan starts over from the beginning.
        return START_REDELIVER_INTENT;
    }

    /**
     * Body of the scan thread: it counts the items, starts the progress timer and scans every
     * item. It then records the finish, logs the event and, for auto scans, calls finishScan.
     */
    private class ScanRunnable implements Runnable {
        @Override
        public void run() {
            scanState = 1;
            startTime = System.currentTimeMillis();
            filesTotal = scanObject.getFilesCount();

            scanState = 2;

            if (scanObject == null) {
                Log.d(ScanRunnable.class.getName(), "scanInstance is null");
            } else {
                Log.d(ScanRunnable.class.getName(), "not null");
            }

            if (timerSubscription != null && !timerSubscription.isDisposed())
                timerSubscription.dispose();

            // Report progress every 3 seconds until the scan is finished
            timerSubscription = Observable.timer(3000, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .repeat()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> {
                        if (scanState != 3) {
                            reportProgress();
                        } else {
                            if (timerSubscription != null && !timerSubscription.isDisposed()) {
                                timerSubscription.dispose();
                            }
                        }

                    });

            // Set on any engine failure. The remaining items are still scanned, but the run then
            // ends without the finish state, the event or the flush.
            boolean fail = false;

            while (scanObject.hasNext()) {
                scanObject.next();

                // Checked after next(), so an interrupt stops before that item is scanned or
                // counted. The finish steps are skipped, leaving the state to stopScan.
                if (Thread.currentThread().isInterrupted()) {
                    Log.d("testScanService", "scanThread is interrupted");
                    if (timerSubscription != null && !timerSubscription.isDisposed())
                        timerSubscription.dispose();
                    return;
                }

                try {
                    scanObject.scan(ScanService.this);
                } catch (EngineException e) {
                    Log.d("testScanService", "engine fail due to: " + e.getMessage());
                    e.printStackTrace();
                    fail = true;
                }

                // Counted even when the engine threw for this item.
                filesScanned++;
            }

            // Disposed here as well, because the timer only disposes itself after it sees state 3.
            timerSubscription.dispose();

            if (fail) {
                return;
            }

            scanState = 3;
            finishTime = System.currentTimeMillis();

            final String scanName;

            switch (scanType) {
                case 0:
                    scanName = "FastScan";
                    break;
                case 1:
                    scanName = "FullScan";
                    break;
                case 2:
                    scanName = "SingleScan";
                    break;
                case 3:
                    scanName = "AutoScan";
                    break;
                default:
                    scanName = "Unknown";
                    break;
            }

            Bundle params = new Bundle();
            params.putString("ScanID", scanId);
            params.putString("ScanName", scanName);
            params.putLong("NumberOfFiles", filesScanned);
            params.putLong("NumberOfThreats", threatsFound);
            params.putLong("StartTime", startTime);
            params.putLong("FinishTime", finishTime);
            // ScanTime is in milliseconds: a start of 10000 and a finish of 13500 give 3500.
            params.putLong("ScanTime", finishTime - startTime);
            Application.logEventWithBundle("ScanJobService", "Finish", params);
            // Cleared so the next onThreatDetected fetches EngineManager afresh.
            engine = null;

            // Flushed before the final progress report, so results.dat holds every threat line
            // when state 3 is shown.
            if (resultWriter != null) {
                resultWriter.flush();
            }

            reportProgress();
            // Releases the scan object's reference to this service.
            scanObject.setContext(null);

            if (scanType == 3) {
                finishScan();
            }
        }
    }

    /**
     * Handed to bound clients by onBind. Each getter reads the service's fields live, so the
     * values change as the scan thread runs.
     */
    public class LocalBinder extends Binder {
        public void requestStop() {
            // Stops the scan and marks it finished at state 3.
            stopScan(true);
        }

        /**
         * Lets a bound client, such as the install receiver, stop this service by intent.
         */
        public void stopServiceIntent(Intent intent) {
            stopService(intent);
        }

        public AppInfo getResult() {
            // Locks on this binder, the same object onThreatDetected locks on as binder.
            synchronized (this) {
                return lastResult;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public String getScanId() {
            return scanId;
        }

        public int getState() {
            return scanState;
        }

        public int getScanType() {
            return scanType;
        }

        public String getScanName() {
            return scanName;
        }

        public long getFilesScanned() {
            return filesScanned;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getFinishTime() {
            return finishTime;
        }

        public long getThreatsFound() {
            return threatsFound;
        }

        public long getFilesTotal() {
            return filesTotal;
        }
    }
}
