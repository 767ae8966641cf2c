/*
 * Lists the whitelisted paths held by EngineManager and lets the user remove one entry, or every
 * checked entry, after a yes/no dialog. Each path the manager yields becomes an unchecked
 * WhitelistItem, and WhitelistAdapter is built on that list, so checks and removals act on the
 * same item objects. The manager is loaded before the list is built in onCreate and onResume and
 * saved in onPause, which also drops both list and manager until onResume rebuilds them with a
 * fresh adapter. One data observer, moved from adapter to adapter, keeps the empty message in
 * step.
 */
package com.fenremex.security.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.listener.WhitelistActionListener;
import com.fenremex.security.model.AppInfo;
import com.fenremex.security.model.WhitelistItem;
import com.fenremex.security.core.EngineManager;
import com.fenremex.security.view.adapter.WhitelistAdapter;
import com.fenremex.security.util.AppUtils;
import com.fenremex.security.ui.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class WhiteListActivity extends BaseActivity implements WhitelistActionListener {
    /**
     * Set to null in onPause and rebuilt by loadItems in onResume.
     */
    private List<WhitelistItem> items;
    private WhitelistAdapter adapter;
    /**
     * Kept in a field so onResume can register the same observer on the adapter it rebuilds.
     */
    private RecyclerView.AdapterDataObserver emptyViewObserver;
    private TextView emptyView;
    private RecyclerView recyclerView;
    /**
     * Taken from the shared instance and loaded in onCreate and onResume, saved and cleared in
     * onPause.
     */
    private EngineManager whitelistManager;

    private FrameLayout deleteLayout;

    /**
     * Returns true at the first non-null checked item; a null list or a list with nothing checked
     * gives false, which the delete button turns into a prompt to select entries first.
     */
    private boolean hasCheckedItems() {
        if (items != null) {
            for (WhitelistItem item : items) {
                if (item != null && item.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The message shows when the adapter is missing or reports zero rows and hides otherwise; the
     * data observer calls this after changes and range removals.
     */
    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(adapter != null && adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Needs whitelistManager set and loaded, so it runs only after load() in onCreate and
     * onResume, or after a removal. The list is pre-sized to the manager's entry count, and since
     * i always equals the current size, add(i, ...) appends in manager order: three paths give
     * items at 0, 1 and 2.
     */
    private List<WhitelistItem> loadItems() {
        List<WhitelistItem> whitelistItems = new ArrayList<>(whitelistManager.size());
        Drawable icon;
        String appName;
        int i = 0;
        for (String path : whitelistManager) {
            // The value from AppUtils.getPackageName is what serves as appName, both for the icon
            // lookup and in the item.
            appName = AppUtils.getPackageName(path);
                icon = AppUtils.getIcon(this, new AppInfo(path, appName));
            // Items start unchecked, so any selection is lost whenever the list is rebuilt.
            whitelistItems.add(i, new WhitelistItem(icon, path, appName, false));
            i++;
        }
        return whitelistItems;
    }

    @Override
    public void setItemChecked(int position, boolean checked) {
        // The position comes from the adapter and must lie within items; this checked flag is what
        // the delete button later counts and removes.
        items.get(position).setChecked(checked);
    }

    @Override
    public void confirmRemove(int position) {
        String message = getResources().getString(R.string.remove_whitelist_entry);
        String positiveBtn = getResources().getString(R.string.yes);
        String negativeBtn = getResources().getString(R.string.no);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The remove_whitelist_entry text is a format string filled with the entry's file name.
        builder.setMessage(String.format(message, items.get(position).getFileName()));
        builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (whitelistManager != null) {
                    WhitelistItem removed = null;
                    // The bounds check skips the removal if the list shrank since the dialog
                    // opened; the refill, refresh and log below still run.
                    if (items != null && position < items.size()) {
                        removed = items.get(position);
                        whitelistManager.remove(removed.getFileName());
                    }
                    if (items != null) {
                        // Refilled from the manager rather than edited entry by entry, so the
                        // list shared with the adapter matches what was actually removed.
                        items.clear();
                        items.addAll(loadItems());
                    }
                    // Fires the observer's onChanged, which shows the empty message once the last
                    // entry is gone.
                    adapter.notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    // With nothing removed the event is still logged, only with an empty bundle.
                    if (removed != null) {
                        bundle.putString("FileName",removed.getFileName());
                        bundle.putString("PackageName",removed.getPackageName());
                    }
                    Application.logEventWithBundle("WhiteList","Remove",bundle);
                }
            }
        });
        builder.setNegativeButton(negativeBtn, null);
        builder.show();
    }

    @Override
    protected View createContentView() {
        return View.inflate(this, R.layout.activity_white_list, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emptyView = findViewById(R.id.listEmptyMsg);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        whitelistManager = EngineManager.getInstance();
        // load() must come before loadItems, which reads the entries straight from the manager.
        whitelistManager.load();
        items = loadItems();
        adapter = new WhitelistAdapter(this, items, this);
        recyclerView.setAdapter(adapter);
        // Hides the keyboard on touch; returning false leaves the event to the list, so scrolling
        // and taps still work.
        recyclerView.setOnTouchListener((v, event) -> {
            hideKeyboard();
            return false;
        });

        adapter.registerAdapterDataObserver(emptyViewObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();
            }
        });

        deleteLayout = findViewById(R.id.layoutButtonDeleteSelectedWhiteList);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A null list passes this test and ends at the toast, since hasCheckedItems is
                // false for it; an empty list does nothing.
                if (items == null || !items.isEmpty()) {
                    if (!hasCheckedItems()) {
                        Toast.makeText(WhiteListActivity.this.getApplicationContext(),
                                WhiteListActivity.this.getString(R.string.select_first_to_delete_whitelists),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WhiteListActivity.this);

                        String message = getResources().getString(R.string.remove_whitelist_entries);
                        String positiveBtn = getResources().getString(R.string.yes);
                        String negativeBtn = getResources().getString(R.string.no);
                        // Counts the checked items for the confirmation text, e.g. two checked
                        // entries put "2" into the remove_whitelist_entries format.
                        int checkedCount = 0;
                        for (WhitelistItem item : items) {
                            if (item != null && item.isChecked()) checkedCount++;
                        }
                        builder.setMessage(String.format(message, String.valueOf(checkedCount)));
                        builder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WhitelistItem item;
                                int i = 0;
                                // Walks by index while removing; each removal holds i back and
                                // lowers the end bound l by one. With A, B, C and A and B checked:
                                // A goes at 0 (l=2, i back to 0), B is then read at 0 and removed
                                // (l=1), C at 0 is unchecked and the loop ends.
                                for (int l = items.size(); i < l; i += 1) {
                                    item = items.get(i);
                                    if (item.isChecked()) {
                                        // Removed from the manager, then logged, then dropped from
                                        // the adapter; nothing is persisted until onPause saves.
                                        whitelistManager.remove(item.getFileName());
                                        Bundle bundle = new Bundle();
                                        bundle.putString("FileName",item.getFileName());
                                        bundle.putString("PackageName",item.getPackageName());
                                        Application.logEventWithBundle("WhiteList","Remove",bundle);
                                        // the adapter drops the entry from the shared list, so stay on this index
                                        adapter.removeItem(i);
                                        l -= 1;
                                        i -= 1;
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(negativeBtn, null);
                        builder.show();
                    }
                }
            }
        });

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the removals made while the screen was open before the references are dropped.
        whitelistManager.save();
        items = null;
        whitelistManager = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        whitelistManager = EngineManager.getInstance();
        whitelistManager.load();
        // The manager is reloaded and the list rebuilt from it, so the screen shows the state
        // saved in onPause.
        items = loadItems();
        // The adapter is rebuilt on the new list, which it shares with items, and keeps the
        // empty-view observer.
        adapter = new WhitelistAdapter(this, items, this);
        adapter.registerAdapterDataObserver(emptyViewObserver);
        recyclerView.setAdapter(adapter);
        // Triggers the observer so the empty message matches the reloaded list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is stored here; the list is rebuilt from the manager in onResume.
        super.onSaveInstanceState(outState);
    }
}
