/*
 * Lists the whitelist entries held by WhiteListManager and lets the user remove them. Entries go
 * one at a time through a confirmation dialog, or in bulk through the delete-selected button. The
 * manager and the item array exist only between onResume, which fetches the manager and builds the
 * list, and onPause, which releases both. Every removal rebuilds the array from the manager and
 * installs a new adapter, so the list mirrors the manager and any selections are cleared.
 */
package com.fenremex.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenremex.msecurity.R;
import com.fenremex.security.core.WhiteListManager;
import com.fenremex.security.ui.ActivityLifecycleHelper;
import com.fenremex.security.ui.WhiteListAdapter;
import com.fenremex.security.util.AnalyticsApplication;
import com.fenremex.security.util.AppEntry;
import com.fenremex.security.util.AppUtils;

public class WhiteListActivity extends Activity {
    private ListView whiteListView;
    private WhiteListManager whiteListManager;
    private WhiteListAdapter.WhiteListItem[] whiteListItems;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ActivityLifecycleHelper lifecycleHelper;

    /**
     * Sizes the array from getCount() and fills it by iterating the manager, so the two must
     * agree. The label from AppUtils.getAppLabel goes into the packageName slot, and every item
     * starts unselected.
     */
    private WhiteListAdapter.WhiteListItem[] buildWhiteListItems() {
        WhiteListAdapter.WhiteListItem[] items = new WhiteListAdapter.WhiteListItem[whiteListManager.getCount()];
        int i = 0;
        for (String fileName : whiteListManager) {
            String packageName = AppUtils.getAppLabel(fileName);
            AppEntry item = new AppEntry(fileName, packageName);
            Drawable icon = AppUtils.getAppIcon(WhiteListActivity.this, item);
            items[i] = new WhiteListAdapter.WhiteListItem(icon, fileName, packageName, false);
            ++i;
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_list);
        lifecycleHelper = new ActivityLifecycleHelper(this);
        whiteListView = (ListView)findViewById(R.id.listWhiteFiles);
        View deleteSelectedView = findViewById(R.id.lytBtnDeleteSelectedWhiteList);

        whiteListView.setEmptyView(findViewById(R.id.listEmptyMsg));
        whiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                String removeMessage = getResources().getString(R.string.remove_whitelist_entry);
                String yes = getResources().getString(R.string.yes);
                String no = getResources().getString(R.string.no);

                AlertDialog.Builder builder = new AlertDialog.Builder(WhiteListActivity.this);
                builder.setMessage(String.format(removeMessage, whiteListItems[position].fileName));
                builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The manager is null between onPause and the next onResume, so a
                        // confirmation in that window does nothing.
                        if (whiteListManager != null) {
                            WhiteListAdapter.WhiteListItem removedItem = whiteListItems[position];
                            whiteListManager.remove(removedItem.fileName);
                            whiteListItems = buildWhiteListItems();
                            whiteListView.setAdapter(new WhiteListAdapter(WhiteListActivity.this, whiteListItems));

                            Bundle bundle = new Bundle();
                            bundle.putString("FileName", removedItem.fileName);
                            bundle.putString("PackageName", removedItem.packageName);
                            // Logs one WhiteList/Remove analytics event per removed entry,
                            // carrying its file name and label.
                            AnalyticsApplication.logEvent(WhiteListActivity.this, mFirebaseAnalytics, "WhiteList", "Remove", bundle);
                        }
                    }
                });
                builder.setNegativeButton(no, null);
                builder.show();
            }
        });

        mFirebaseAnalytics = ((AnalyticsApplication) getApplication()).getFirebaseAnalytics();

        // Removes every item whose selected flag is set in the current array and logs each one,
        // then rebuilds the list once after the loop rather than after every removal.
        deleteSelectedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (WhiteListAdapter.WhiteListItem item : whiteListItems)
                    if (item.selected) {
                        whiteListManager.remove(item.fileName);

                        Bundle bundle = new Bundle();
                        bundle.putString("FileName", item.fileName);
                        bundle.putString("PackageName", item.packageName);
                        AnalyticsApplication.logEvent(WhiteListActivity.this, mFirebaseAnalytics, "WhiteList", "Remove", bundle);
                    }
                whiteListItems = buildWhiteListItems();
                whiteListView.setAdapter(new WhiteListAdapter(WhiteListActivity.this, whiteListItems));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases the manager and the item array, so anything that touches them before the next
     * onResume sees null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.pause();
        whiteListManager.pause();
        whiteListItems = null;
        whiteListManager.unregister(null);
        whiteListManager = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.resume();
        // Reacquires the shared manager, resumes it and rebuilds the list, since onPause dropped
        // the previous array.
        whiteListManager = WhiteListManager.getInstance(this);
        whiteListManager.resume();
        whiteListItems = buildWhiteListItems();
        whiteListView.setAdapter(new WhiteListAdapter(this, whiteListItems));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
