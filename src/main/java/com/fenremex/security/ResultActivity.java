/*
 * Shows the outcome of a scan and lets the user act on each detected threat. onCreate reads the
 * scan statistics from the launching intent. It takes the threat list either from the intent (mode
 * 3) or from results.dat in app storage, then picks an all-clear or a threat layout. Delete and
 * whitelist actions put items into handledThreats, and a ThreatPruner that runs every 500 ms on
 * the main handler drops those whose file or package is gone or whose path is whitelisted, then
 * refreshes the list. onPause stops the pruner, saves the whitelist and summary settings and
 * rewrites results.dat, and onResume reloads them, so the file carries the remaining threats
 * between visits.
 */
package com.fenremex.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.fenremex.msecurity.R;
import com.fenremex.security.core.WhiteListManager;
import com.fenremex.security.ui.ActivityLifecycleHelper;
import com.fenremex.security.ui.ThreatListAdapter;
import com.fenremex.security.ui.ThreatListAdapter.ThreatItem;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppEntry;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.util.SdCardFileDeleter;
import com.fenremex.security.util.SettingsStore;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This activity shows the results of a file or app scan.
 */
public class ResultActivity extends Activity
{
	/**
	 * Periodic task that turns user actions into list removals: a threat leaves the list only once
	 * its effect is visible on the device. It reposts itself on the given handler until onPause
	 * clears that handler's queue.
	 */
	private class ThreatPruner implements Runnable
	{
		private Handler handler;
		
		public ThreatPruner(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public void run()
		{
			if(!handledThreats.isEmpty())
			{
				// Collected first and removed in a second loop, because removing from
				// handledThreats while iterating it would throw ConcurrentModificationException.
				ArrayList<ThreatListAdapter.ThreatItem> threatsToRemove = new ArrayList<ThreatListAdapter.ThreatItem>();
			
				for(ThreatItem threat : handledThreats)
				{
					String packageName = threat.packageName;
					
					// A threat is done when its path is whitelisted. A plain file (null package
					// name) is also done once it no longer exists, and an app once
					// AppUtils.getPackageInfo returns null for its package.
					if(whitelist.contains(threat.filePath) ||
			           (packageName == null? !new File(threat.filePath).exists() :
			            		              AppUtils.getPackageInfo(ResultActivity.this, packageName) == null))
					{
						threatsToRemove.add(threat);
					}
				}
				
				for(ThreatItem threat : threatsToRemove)
				{
					// Removed from both lists so the pair stays consistent: every handled threat
					// is also a listed threat.
					handledThreats.remove(threat);
					ResultActivity.this.threats.remove(threat);
				}
				
				// Rebuilds the adapter and header; when the last threat is gone, updateThreatList
				// finishes the activity.
				updateThreatList();
			}

			// Rescheduled even when nothing was handled, so actions taken later are still picked
			// up.
			handler.postDelayed(this, 500);
		}
	}
	
	/**
	 * Created in setupViews; onPause and onResume forward to it.
	 */
	private ActivityLifecycleHelper controller;
	private Handler handler;

	/**
	 * Only set between onResume and onPause; onPause releases it after removing the pruner
	 * callbacks, so the pruner never sees it unset.
	 */
	private WhiteListManager whitelist;

	/**
	 * Threats currently shown, in the order written to and read from results.dat; the indices
	 * passed to showThreatActions and deleteThreat point into this list.
	 */
	private ArrayList<ThreatItem> threats;	
	/**
	 * Threats the user deleted, sent to uninstall or whitelisted, kept until ThreatPruner sees the
	 * outcome; each entry is also in threats and is added at most once.
	 */
	private ArrayList<ThreatItem> handledThreats;
	
	/**
	 * From the "scan" extra, -1 when absent; 3 means a single result arrives in the intent, and 2
	 * enables the hand-off to the installer when nothing was found.
	 */
	private int scanMode;
	private String scanId;
	private String scanType;
	private long threatsFound;
	private long filesScanned;
	private long scanStartTime;
	private long scanDuration;
	private AppEntry appInfo;
	
	private TextView threatListHeader;
	private RecyclerView threatList;
	private View deleteAllButton;
	
	private FirebaseAnalytics analytics;

	/**
	 * Links the document-tree request in deleteThreat to its answer in onActivityResult.
	 */
	private final int requestCode = 42;
	/**
	 * Tree URI of the card chosen by the user; null until a picker returns RESULT_OK, and held
	 * only by this activity instance.
	 */
	private Uri sdCardUri = null;
	/**
	 * True while the document-tree picker is open, so deleteThreat refuses further deletes until
	 * the answer arrives.
	 */
	private AtomicBoolean awaitingPermission = new AtomicBoolean(false);
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			// For ACTION_OPEN_DOCUMENT_TREE, getData() is the URI of the chosen tree.
			sdCardUri = data.getData();
			
			// Taking the persistable read and write grant keeps access to the tree valid beyond
			// this result, across process restarts.
			getContentResolver().takePersistableUriPermission(sdCardUri, 
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		// Cleared on a cancelled picker too, so later deletes are not blocked.
		if (requestCode == this.requestCode) {
			awaitingPermission.set(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Permits disk access on the main thread, where loadResults, saveResults and the file
		// deletions all run.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		this.threats = new ArrayList<ThreatItem>();
		this.handledThreats = new ArrayList<ThreatItem>();
		// Created on the main thread, so the pruner runs on the UI looper and shares fields with
		// the lifecycle methods without locking.
		this.handler = new Handler();
		
		this.scanMode = this.getIntent().getIntExtra("scan", -1);
		this.scanId = this.getIntent().getStringExtra("scan_id");
		this.scanType = this.getIntent().getStringExtra("scan_type");
		// The launching intent must carry extras; getExtras() returns null when it has none.
		this.appInfo = (AppEntry)this.getIntent().getExtras().getSerializable("app_info");
        // Missing counters and times default to zero, and that is what the summary then shows.
        this.threatsFound = this.getIntent().getLongExtra("threats_found", 0);
        this.filesScanned = this.getIntent().getLongExtra("files_scanned", 0);
        this.scanStartTime = this.getIntent().getLongExtra("scan_starttime", 0);
        this.scanDuration = this.getIntent().getLongExtra("scan_duration", 0);
        this.analytics = ((AnalyticsApplication)getApplication()).getFirebaseAnalytics();

		// mode 3: a single app was scanned and its result comes with the intent
		if(this.scanMode == 3)
		{
			// In this mode the single result is a serialized ThreatItem under scan_result;
			// results.dat is not read and scan_count is not increased.
			ThreatItem threat =
			(ThreatItem) getIntent().getExtras().getSerializable("scan_result");
			threats.add(threat);
			if("ZMS".equalsIgnoreCase("ZSO"))
			{					
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						reportAppInfo(appInfo);
					}
				}).start();						
			}
		}
		else
		{
			// All other modes take their threats from results.dat.
			loadResults();

			SettingsStore settings =
			SettingsStore.getInstance(this);
			// Counts completed result screens in settings, for example 4 becomes 5; mode 3 never
			// counts.
			settings.putInt("scan_count",
					settings.getInt("scan_count", 0) + 1);
		}
		
		// In mode 2 with nothing found, the scanned package file at appInfo.path goes to the
		// system installer and this activity closes. If no activity handles the intent, the
		// exception is ignored and the result screen is shown instead.
		if(scanMode == 2 && !hasThreats() &&
		   Build.VERSION.SDK_INT >= 14)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(Uri.fromFile(new File(this.appInfo.path)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				startActivity(intent);
				// finish() only schedules the close, so setupViews below still runs.
				finish();
			}
			catch(ActivityNotFoundException anfex)
			{}
		}

		if("zms".equalsIgnoreCase("LICENSED"))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					reportThreatEvents(threats.toArray(new ThreatItem[0]));
				}
			}).start();
		}

		// Runs last, after threats are filled, because the layout choice depends on whether any
		// exist.
		setupViews();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		controller.onPause();

		// Removed unconditionally: the pruner may have emptied the list since onResume.
		this.handler.removeCallbacksAndMessages(null);
		
		// Saved while it still has its context, then released; onResume fetches and loads it
		// again.
		this.whitelist.save();
		this.whitelist.setContext((Context)null);
		this.whitelist = null;
		
		SettingsStore settings = SettingsStore.getInstance(this);
		// Summary values persisted for use outside this activity. threats_left is the list as
		// pruned so far, so it can be below threats_found; for example, 3 found and 1 removed
		// gives 2.
		settings.putLong("scan_time", this.scanStartTime);
		settings.putString("scan_type", this.scanType);
		settings.putLong("threats_left", this.threats.size());
		settings.putLong("threats_found", this.threatsFound);
		settings.putLong("files_scanned", this.filesScanned);
		settings.putLong("scan_duration", this.scanDuration);

		// Writes the pruned list so the next loadResults, here or after a restart, starts from it.
		this.saveResults();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		controller.onResume();

		// The pruner is started only when threats exist. onPause always removes it.
		if(hasThreats())
		{
			// Posted before the whitelist is fetched below; the 500 ms delay on the single main
			// looper means the first run comes after this method has returned.
			ThreatPruner pruner = new ThreatPruner(handler);
			this.handler.postDelayed(pruner, 500);
		}
		
		this.whitelist = WhiteListManager.getInstance(this);
		this.whitelist.load();
		
		if(scanMode == 3)
		{
			//skip loading results from file
			return;
		}

		// Rereads results.dat on every resume, replacing the in-memory list with what onPause
		// saved; each call also logs one DetectThreat event per threat.
		this.loadResults();
	}

	/**
	 * Displays either an 'All Clear' or a 'Threats Found' activity based on the existence of results.
	 */
	private void setupViews()
	{
		// Decided once; if the list later empties, the activity closes rather than switching
		// layout.
		boolean hasThreats = this.hasThreats();
		
		TextView txtScanType;
		TextView txtThreatsFound;
		TextView txtFilesScanned;
		TextView txtScanStartTime;
		TextView txtScanDuration;
		
		if(!hasThreats)
		{
			// The two layouts use different view IDs for the same five summary fields.
			setContentView(R.layout.activity_result_okay);
			
        	txtScanType = (TextView)findViewById(R.id.txtValScanTypeResultOkay);
        	txtThreatsFound = (TextView)findViewById(R.id.txtValThreatsFoundResultOkay);
        	txtFilesScanned = (TextView)findViewById(R.id.txtValFilesScannedResultOkay);
        	txtScanStartTime = (TextView)findViewById(R.id.txtValScanStartTimeResultOkay);
        	txtScanDuration = (TextView)findViewById(R.id.txtValScanDurationResultOkay);
		}
		else
		{
			setContentView(R.layout.activity_result_alarm);
        	
        	txtScanType = (TextView)findViewById(R.id.txtValScanTypeResultAlarm);
        	txtThreatsFound = (TextView)findViewById(R.id.txtValThreatsFoundResultAlarm);
        	txtFilesScanned = (TextView)findViewById(R.id.txtValFilesScannedResultAlarm);
        	txtScanStartTime = (TextView)findViewById(R.id.txtValScanTimeResultAlarm);
        	txtScanDuration = (TextView)findViewById(R.id.txtValScanDurationResultAlarm);
		}
        
        txtScanType.setText(this.scanType);
        txtThreatsFound.setText(String.valueOf(this.threatsFound));
        txtFilesScanned.setText(String.valueOf(this.filesScanned));
        txtScanStartTime.setText(AppUtils.formatTime(this.scanStartTime));
        txtScanDuration.setText(AppUtils.formatDuration(this.scanDuration));
        
        // Created before the early return, so onPause and onResume have a controller on both
        // layouts.
        this.controller = new ActivityLifecycleHelper(this);
        
        if(!hasThreats)
        {
        	return;
        }
		
        // These views exist only in the alarm layout; updateThreatList relies on them having been
        // looked up here.
        this.threatListHeader = (TextView)findViewById(R.id.txtThreatListHeader);
		this.threatList = (RecyclerView)findViewById(R.id.listThreatsResult);
		this.deleteAllButton = findViewById(R.id.lytBtnDeleteAllResult);

        this.threatList.setLayoutManager(new LinearLayoutManager(this));
		this.updateThreatList();
		
		this.setupDeleteAllButton();
	}
	
	private boolean hasThreats()
	{
		return this.threats.size() > 0;
	}
	
	/**
	 * Loads results from file
	 */
	private void loadResults()
	{
		Gson gson = new Gson();
		BufferedReader reader = null;
		
		// Cleared first so each call replaces the list instead of appending to it.
		this.threats.clear();

		try
		{
			reader = new BufferedReader(
					new FileReader(this.getFilesDir() + File.separator + "results.dat"));

			// One Gson-serialized ThreatItem per line, the format saveResults writes.
			for(String line; (line = reader.readLine()) != null;)
			{
				ThreatListAdapter.ThreatItem threatItem =
				gson.fromJson(line, ThreatListAdapter.ThreatItem.class);
				this.threats.add(threatItem);
			}
		}
		catch(IOException ioex)
		{
			// Any read error, including a missing results.dat, surfaces as an unchecked exception,
			// without the original exception attached.
			throw new RuntimeException("Couldn't parse scan results.");
		}
		finally
		{
			// Handles a null reader when opening the file itself failed.
			IOUtils.closeQuietly(reader);
		}
		// Logs one analytics DetectThreat event per loaded threat, tagged with scanId.
		for (ThreatItem threatItem : this.threats) {
			Bundle scanReport =
			new Bundle();
			scanReport.putString("ScanID", this.scanId);
			scanReport.putString("FileName", threatItem.filePath);
			scanReport.putString("PackageName", threatItem.packageName);
			scanReport.putString("ThreatName", threatItem.threatName);
			AnalyticsApplication.logEvent(
					this, this.analytics,"Scan","DetectThreat",scanReport);

		}
	}
	
	/**
	 * Saves results to file
	 */
	private void saveResults()
	{
		Gson gson = new Gson();
		PrintWriter writer = null;
		
		File resultsFile =
				new File(this.getFilesDir() + File.separator + "results.dat");
		// Deleted first, so no entries from an earlier save survive; an empty list leaves an empty
		// file.
		resultsFile.delete();
		
		try
		{
			writer = new PrintWriter(resultsFile);
		}
		catch(FileNotFoundException fnfex)
		{
			// If the file cannot be created, the save is dropped without notice.
			return;
		}
		
		for(ThreatListAdapter.ThreatItem threat : this.threats)
		{
			String serializedThreat = gson.toJson(threat);
			// An explicit newline keeps each record on its own line for readLine in loadResults.
			writer.print(serializedThreat + "\n");
		}
		
		IOUtils.closeQuietly(writer);
	}
	
	private void updateThreatList()
	{
		// finish() only schedules the close, so the adapter and header below are still refreshed,
		// with a count of zero.
		if(!this.hasThreats())
		{
			finish();
		}

		// A fresh adapter over the same threats list on every call.
		this.threatList.setAdapter(
				new ThreatListAdapter(this, this.threats));
		String template = this.getResources().getString(R.string.listheader_threats_found);
		this.threatListHeader.setText(String.format(template, this.threats.size()));
	}
	
	private void setupDeleteAllButton()
	{
		this.deleteAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ResultActivity.this);
				
				String template = getResources().getString(R.string.delete_all_threats_confirm);
				// The confirmation shows the list size at the moment the button is pressed.
				alert.setMessage(String.format(template, threats.size()));
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// deleteThreat only marks items as handled and removes none, so the
						// indices stay valid for the whole loop. Once a file needs the SD card
						// picker, awaitingPermission makes the remaining calls return at once. For
						// example, with 5 threats where the third opens the picker, the fourth and
						// fifth are left for a later press.
						for(int i = 0; i < threats.size(); ++i)
						{
							deleteThreat(i);
						}	
					}
				});
				alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A cancel is logged under the same DetectThreat event used for delete
						// outcomes, with Result set to Cancel.
						Bundle scanReport =
                        new Bundle();
                        scanReport.putString("ScanID", scanId);
                        scanReport.putString("Result", "Cancel");
                        scanReport.putString("Source", "DeleteAllBtn");

						AnalyticsApplication.logEvent(ResultActivity.this,
								analytics,"Scan","DetectThreat",scanReport);
					}
				});
				
				alert.show();
			}
		});
	}

	/**
	 * which is an index into threats. Menu positions match cases 0 to 2; the fourth item, cancel,
	 * matches no case and only closes the dialog.
	 */
	public void showThreatActions(final int which)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.select_threat_action);
		alert.setItems(new String[]
		{
			this.getResources().getString(R.string.delete_threat),
			this.getResources().getString(R.string.whitelist_threat),
			this.getResources().getString(R.string.report_fp_threat),
			this.getResources().getString(R.string.cancel)
		}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int itemIndex)
			{
				switch(itemIndex)
				{
					case 0:
						ResultActivity.this.deleteThreat(which);
						break;
					case 1:
						int whitelistLimit = getResources().getInteger(
								R.integer.whitelist_limit);
						// Refuses once the count reaches whitelist_limit; for example, with a
						// limit of 50 and 50 entries, a toast is shown and nothing changes.
						if(whitelist.getCount() >= whitelistLimit)
						{
							Toast.makeText(ResultActivity.this, R.string.whitelist_full,
									Toast.LENGTH_SHORT).show();
							return;
						}
						
						ThreatItem threat = ResultActivity.this.threats.get(which);
						whitelist.add(threat.filePath);						
						AppUtils.whitelistThreat(getApplicationContext(), threat);
						
						// Marked as handled so the pruner removes it on its next run, since its
						// path is now whitelisted.
						if(!ResultActivity.this.handledThreats.contains(threat))
						{
							ResultActivity.this.handledThreats.add(threat);
						}
						
						Bundle whitelistReport =
								new Bundle();
						whitelistReport.putString("ScanID", scanId);
						whitelistReport.putString("FileName", threat.filePath);
						whitelistReport.putString("PackageName", threat.packageName);
						whitelistReport.putString("ThreatName", threat.threatName);
						AnalyticsApplication.logEvent(ResultActivity.this, analytics,
								"WhiteList","Add",whitelistReport);
						break;
					case 2:
                        // Reuses the variable declared in case 1; all cases share one switch
                        // scope.
                        threat = ResultActivity.this.threats.get(which);
						// Reporting a false positive does not mark the threat as handled, so it
						// stays listed.
						AppUtils.reportFalsePositive(ResultActivity.this, threat);
						Bundle falsePosReport =
								new Bundle();
						falsePosReport.putString("ScanID", scanId);
						falsePosReport.putString("FileName", threat.filePath);
						falsePosReport.putString("PackageName", threat.packageName);
						falsePosReport.putString("ThreatName", threat.threatName);
						AnalyticsApplication.logEvent(
								ResultActivity.this, analytics,"FalsePositive","Send",falsePosReport);
						break;
				}
			}
		});
		
		alert.show();
	}
	
	private void deleteThreat(int which)
	{
		// if we're already waiting for permission to delete something,
		// don't bother attempting to delete the next threat
		if (awaitingPermission.get()) {
			return;
		}
		
		// Looked up by index in the shown list; which must be below threats.size().
		ThreatItem threat = this.threats.get(which);
		
		if(threat.packageName == null)
		{
			// A plain file (no package name) is first deleted directly through java.io.File.
			boolean ok = new File(threat.filePath).delete();

			Bundle fileDeleteReport = new Bundle();
			fileDeleteReport.putString("ScanID", scanId);
			fileDeleteReport.putString("Result",ok?"Success":"Fail");
			fileDeleteReport.putString("FileName", threat.filePath);
			fileDeleteReport.putString("PackageName", threat.packageName);
			fileDeleteReport.putString("ThreatName", threat.threatName);
			// Logs the result of the direct attempt before any SD card fallback.
			AnalyticsApplication.logEvent(
					this, analytics,"Scan","DetectThreat",fileDeleteReport);

			// attempting to delete from the sd card
			if(!ok && Build.VERSION.SDK_INT >= 21) {
				// if we don't have the permission yet, ask for it
				if (sdCardUri == null) {
					// Set before the picker opens; onActivityResult clears it. This threat is
					// still marked as handled below, but it stays listed because the pruner waits
					// for the file to disappear.
					awaitingPermission.set(true);
					Intent permIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					permIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					startActivityForResult(permIntent, requestCode);
					Toast.makeText(this, "Please select root of external SD card",
							Toast.LENGTH_SHORT).show();
				} else {
					// With a tree already granted, deletion goes through SdCardFileDeleter, and a
					// second event records that outcome.
					ok = new SdCardFileDeleter(getApplicationContext(), sdCardUri).delete(new File(threat.filePath));

					fileDeleteReport = new Bundle();
					fileDeleteReport.putString("ScanID", scanId);
					fileDeleteReport.putString("Result",ok?"Success":"Fail");
					fileDeleteReport.putString("FileName", threat.filePath);
					fileDeleteReport.putString("PackageName", threat.packageName);
					fileDeleteReport.putString("ThreatName", threat.threatName);
					AnalyticsApplication.logEvent(
							this, analytics,"Scan","DetectThreat",fileDeleteReport);
				}
			}
		}
		else
		{
			// Apps are removed through the system uninstall dialog, which the user must confirm.
			Uri packageUri = Uri.parse("package:" + threat.packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(uninstallIntent);

			Bundle uninstallIntentCompletedReport = new Bundle();
			uninstallIntentCompletedReport.putString("ScanID", scanId);
			uninstallIntentCompletedReport.putString("FileName", threat.filePath);
			uninstallIntentCompletedReport.putString("PackageName", threat.packageName);
			uninstallIntentCompletedReport.putString("ThreatName", threat.threatName);

			// startActivity does not wait for the dialog, so Result records whether the package is
			// still installed when this check runs.
			try {
				PackageManager packageManager = getPackageManager();
				packageManager.getPackageInfo(threat.packageName,0);
				uninstallIntentCompletedReport.putString("Result","Cancel");
			}
			catch(PackageManager.NameNotFoundException e) {
				uninstallIntentCompletedReport.putString("Result","Success");
			}
			AnalyticsApplication.logEvent(
					this, analytics,"Scan","DetectThreat",
					uninstallIntentCompletedReport);
		}
		
		// Handing the threat to the pruner instead of removing it here keeps a declined uninstall
		// or a failed delete in the list.
		if(!this.handledThreats.contains(threat))
		{
			this.handledThreats.add(threat);
		}
	}
	
	private static String formatScanDate()
    {
        // Locale.US keeps the digits and separators fixed regardless of the device locale; the
        // time is the device's current local time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, rendered by
	 * InetAddress.toString(); null when there is none or on any exception.
	 */
	private static String getIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();

	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address))
                    {
                        return inetAddress.toString();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Formats the hardware address of the interface named wlan0 as lower-case hex bytes joined by
     * colons. Returns an empty string when that interface or its address is missing, or on error.
     */
    private static String getMacAddress()
    {
        try
            {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces)
                {
                    if(intf.getName().equalsIgnoreCase("wlan0"))
                    {
                        byte[] mac = intf.getHardwareAddress();
                        if (mac==null)  return "";
                        StringBuilder buf = new StringBuilder();
                        // Each byte is masked to 0..255 and is not zero-padded, so bytes 0x0A and
                        // 0xFF give "a:" and "ff:".
                        for (byte aMac : mac) buf.append(Integer.toHexString(aMac & 0xFF) + ":");
                        // Removes the trailing colon left by the loop.
                        if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                        return buf.toString();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
    }

    /**
     * Escapes a value for use inside a quoted JSON string; null stays null.
     */
    private static String escapeJson(String value)
    {
        if (value == null) return null;
        // Gson writes the value as a quoted, escaped JSON literal, so a"b becomes "a\"b"; cutting
        // the outer quotes leaves a\"b, ready for a quoted slot in a template.
        String quoted = new Gson().toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Posts one JSON event per threat to a fixed HTTP endpoint, each on its own connection; an I/O
     * error is printed, and the loop continues with the next threat.
     */
    private void reportThreatEvents(ThreatItem[] threatItems)
    {
        for (ThreatItem threat : threatItems)
        {
            // Values from threat data go through escapeJson so quotes or backslashes in them keep
            // the document valid; a null is formatted as the text null inside the quotes. EventId
            // and EndpointId get fresh random UUIDs for each event.
            String eventJson = String.format(Locale.US,
                    "{\n" +
                            "  \"$type\": \"System.Collections.Generic.List`1[[Fenremex.EPS.Agent.Contracts.Events.BaseClientEvent, Fenremex.EPS.Agent.Contracts]], mscorlib\",\n" +
                            "  \"$values\": [\n" +
                            "    {\n" +
                            "      \"$type\": \"Fenremex.EPS.Agent.Contracts.Events.AntiVirus.MalwareDetected, Fenremex.EPS.Agent.Contracts\",\n" +
                            "      \"Scanner\": %d,\n" +
                            "      \"Status\": 3,\n" +
                            "      \"FoundIn\": 1,\n" +
                            "      \"FilePath\": null,\n" +
                            "      \"ObjectPath\": \"%s\",\n" +
                            "      \"Detection\": \"%s\",\n" +
                            "      \"QuarantineId\": null,\n" +
                            "      \"EventId\": \"%s\",\n" +
                            "      \"SequenceId\": %d,\n" +
                            "      \"EndpointId\": \"%s\",\n" +
                            "      \"ComputerName\": \"%s\",\n" +
                            "      \"UserName\": \"%s\",\n" +
                            "      \"Time\": \"%s\",\n" +
                            "      \"ActivePolicyId\": \"00000000-0000-0000-0000-000000000000\",\n" +
                            "      \"OS\": \"Android\",\n" +
                            "      \"AgentType\": 2,\n" +
                            "      \"FileName\": \"%s\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}",
                    1,
                    escapeJson(threat.packageName),
                    escapeJson(threat.threatName),
                    UUID.randomUUID().toString(),
                    0,
                    UUID.randomUUID().toString(),
                    ResultActivity.getIpAddress(),
                    ResultActivity.getMacAddress(),
                    ResultActivity.formatScanDate(),
                    escapeJson(threat.filePath));

            OutputStream out = null;
            InputStream in = null;
            try
            {
                String url = "http://eps-console.example:55555/api/zes/endpoints/onevent";
                HttpURLConnection connection = (HttpURLConnection) (new URL(url).openConnection());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // The declared length is the body's byte count, in the same default charset that
                // write uses below.
                connection.setFixedLengthStreamingMode(eventJson.getBytes().length);
                out = connection.getOutputStream();
                out.write(eventJson.getBytes());

                in = connection.getInputStream();
                // Opening the input stream completes the exchange. HttpURLConnection throws from
                // getInputStream for error statuses, so those land in the catch, and any other
                // non-200 code is logged with its message.
                Log.e((connection.getResponseCode() != 200)?""+connection.getResponseCode():"OKAY",(connection.getResponseCode() != 200)?connection.getResponseMessage():"Msg send to cloud");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Both streams may still be null if the connection failed early; closeQuietly
                // accepts null.
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }

    private void reportAppInfo(AppEntry appEntry)
    {

        // Nothing is sent unless the handler_url, partnerId and userId settings are all non-empty.
        SettingsStore settings = SettingsStore.getInstance(ResultActivity.this);
        String url = settings.getString("handler_url","");
        String partnerId = settings.getString("partnerId", "");
        String userId = settings.getString("userId","");
        if(url.isEmpty() || partnerId.isEmpty() || userId.isEmpty()) return;

        String version = "";
        try
        {
            // The version name with its dots removed, for example 2.3.1 becomes 231; it stays
            // empty if the package lookup fails.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName.replaceAll("\\.","");
        } catch (PackageManager.NameNotFoundException ignored) {}

        String cuid = settings.getString("cuid", "ACME");

        // handler_url is followed directly by the path segments, so it must end with its own
        // slash. The last segment is the MD5 of partnerId, cuid and a fixed suffix, as 32
        // upper-case hex characters.
        String reportURL = String.format("%s7/10/%s/%s/%s/%s/%s",
                url, version, partnerId, cuid, userId,
                new String(Hex.encodeHex(
                        DigestUtils.md5(partnerId + cuid + "REPORT_SALT_PLACEHOLDER"))).toUpperCase());

        InputStream in = null;
        OutputStream out = null;
        try
        {

            HttpURLConnection connection = (HttpURLConnection) (new URL(reportURL).openConnection());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            Map<String, Object> content = new HashMap<>();
            content.put("ia",0);
            // h is the hash of the file at appEntry.path from AppUtils.hashFile, and fp is that
            // path.
            content.put("h", AppUtils.hashFile(appEntry.path));
            content.put("fp",appEntry.path);
            content.put("dt",2);
            // 4 for an installed app, 1 otherwise.
            content.put("tt", appEntry.installed?4:1);
            content.put("at",0);
            // Current Unix time in whole seconds.
            content.put("tm",System.currentTimeMillis()/1000L);

            byte[] contentBytes = new Gson().toJson(content).getBytes();
            connection.setFixedLengthStreamingMode(contentBytes.length);
            out = connection.getOutputStream();
            out.write(contentBytes);

            in = connection.getInputStream();
            // The response body is read fully and discarded so the request runs to completion.
            IOUtils.toByteArray(in);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
