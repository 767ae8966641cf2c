/*
 * Connects the home screen's inflated view tree to a binding object. A static table gives each
 * known view id a slot. The public constructor runs mapBindings to fill a slot array from the
 * tree, and the private constructor casts each slot to its view type and hands it to the
 * superclass. A single long of dirty flags, guarded by synchronizing on this, is the only mutable
 * state, and invalidateAll, hasPendingBindings and executeBindings all share it.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

public class FragmentHomeBindingImpl extends FragmentHomeBinding {

    /**
     * Always null, so mapBindings is given no included-layout information for this screen.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slots run from 1 to 59 with no gaps
        // or repeats, and slot 0 is kept for the root layout.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.upper_layout, 1);
        sViewsWithIds.put(R.id.statusBarView, 2);
        // Example: toolbar gets slot 3, so after mapping bindings[3] holds the toolbar view, and
        // the constructor passes it, cast to Toolbar, as the second-to-last superclass argument.
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.linear_scan, 4);
        sViewsWithIds.put(R.id.constraint_scan_button, 5);
        sViewsWithIds.put(R.id.image_scan_outer_ring, 6);
        sViewsWithIds.put(R.id.image_scan, 7);
        sViewsWithIds.put(R.id.text_scan, 8);
        sViewsWithIds.put(R.id.button_stop_scan, 9);
        sViewsWithIds.put(R.id.layout_scan_text, 10);
        sViewsWithIds.put(R.id.text_scan_left, 11);
        sViewsWithIds.put(R.id.guideline, 12);
        sViewsWithIds.put(R.id.relative_boxes, 13);
        sViewsWithIds.put(R.id.frame_left_box, 14);
        sViewsWithIds.put(R.id.layout_scan_info, 15);
        sViewsWithIds.put(R.id.layout_scan_info_up, 16);
        sViewsWithIds.put(R.id.text_scan_info_up_left, 17);
        sViewsWithIds.put(R.id.text_scan_info_up_right, 18);
        sViewsWithIds.put(R.id.layout_scan_info_down, 19);
        sViewsWithIds.put(R.id.text_scan_info_down_left, 20);
        sViewsWithIds.put(R.id.text_scan_info_down_right, 21);
        sViewsWithIds.put(R.id.spinner_scan, 22);
        sViewsWithIds.put(R.id.frame_middle_box, 23);
        sViewsWithIds.put(R.id.linear_scan_result_info, 24);
        sViewsWithIds.put(R.id.layout_threats_found, 25);
        sViewsWithIds.put(R.id.text_threats_found_left, 26);
        sViewsWithIds.put(R.id.text_threats_found_right, 27);
        sViewsWithIds.put(R.id.layout_files_scanned, 28);
        sViewsWithIds.put(R.id.text_files_scanned_left, 29);
        sViewsWithIds.put(R.id.text_files_scanned_right, 30);
        sViewsWithIds.put(R.id.layout_start_time, 31);
        sViewsWithIds.put(R.id.text_start_time_left, 32);
        sViewsWithIds.put(R.id.text_start_time_right, 33);
        sViewsWithIds.put(R.id.layout_scan_duration, 34);
        sViewsWithIds.put(R.id.text_scan_duration_left, 35);
        sViewsWithIds.put(R.id.text_scan_duration_right, 36);
        sViewsWithIds.put(R.id.grid_features, 37);
        sViewsWithIds.put(R.id.grid_feature_1, 38);
        sViewsWithIds.put(R.id.text_web_protection, 39);
        sViewsWithIds.put(R.id.switch_web_protection, 40);
        sViewsWithIds.put(R.id.grid_feature_2, 41);
        sViewsWithIds.put(R.id.text_realtime_protection, 42);
        sViewsWithIds.put(R.id.switch_realtime_protection, 43);
        sViewsWithIds.put(R.id.button_grid_realtime_protection_upgrade, 44);
        sViewsWithIds.put(R.id.grid_feature_3, 45);
        sViewsWithIds.put(R.id.text_anti_keylogger, 46);
        sViewsWithIds.put(R.id.switch_anti_keylogger, 47);
        sViewsWithIds.put(R.id.button_grid_anti_keylogger_upgrade, 48);
        sViewsWithIds.put(R.id.grid_feature_4, 49);
        sViewsWithIds.put(R.id.text_whitelist, 50);
        sViewsWithIds.put(R.id.button_grid_whitelist, 51);
        sViewsWithIds.put(R.id.layout_feature, 52);
        sViewsWithIds.put(R.id.linear_info, 53);
        sViewsWithIds.put(R.id.image_feature_icon, 54);
        sViewsWithIds.put(R.id.text_feature_title, 55);
        sViewsWithIds.put(R.id.text_feature_desc, 56);
        sViewsWithIds.put(R.id.text_recommended, 57);
        sViewsWithIds.put(R.id.button_action, 58);
        sViewsWithIds.put(R.id.below_layout, 59);
    }

    /**
     * The array size 60 is the highest slot, 59, plus one for slot 0. An id added to the table
     * with a higher slot needs this count raised to match.
     */
    public FragmentHomeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 60, sIncludes, sViewsWithIds));
    }
    /**
     * Each argument is cast from the slot that the static table gave that view, in the superclass
     * constructor's parameter order. A swapped index shows up either as a ClassCastException here
     * or as the wrong view in a field of the same type. The 0 is the local field count, so no
     * observable fields are tracked.
     */
    private FragmentHomeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[59]
            , (android.widget.Button) bindings[58]
            , (android.widget.Button) bindings[48]
            , (android.widget.Button) bindings[44]
            , (android.widget.Button) bindings[51]
            , (android.widget.ImageView) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.FrameLayout) bindings[14]
            , (android.widget.FrameLayout) bindings[23]
            , (android.widget.RelativeLayout) bindings[38]
            , (android.widget.RelativeLayout) bindings[41]
            , (android.widget.RelativeLayout) bindings[45]
            , (android.widget.RelativeLayout) bindings[49]
            , (androidx.gridlayout.widget.GridLayout) bindings[37]
            , (androidx.constraintlayout.widget.Guideline) bindings[12]
            , (android.widget.ImageView) bindings[54]
            , (android.widget.ImageView) bindings[7]
            , (com.fenremex.msecurity.common.progressindicatorscan.ProgressIndicatorScan) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[52]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[34]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[31]
            , (android.widget.RelativeLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[53]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[24]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (com.fenremex.msecurity.common.spinnerscan.SpinnerScan) bindings[22]
            , (com.fenremex.msecurity.common.StatusBarView) bindings[2]
            , (com.fenremex.msecurity.common.switchbutton.SwitchButton) bindings[47]
            , (com.fenremex.msecurity.common.switchbutton.SwitchButton) bindings[43]
            , (com.fenremex.msecurity.common.switchbutton.SwitchButton) bindings[40]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[56]
            , (android.widget.TextView) bindings[55]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[42]
            , (android.widget.TextView) bindings[57]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[36]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[50]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        // Clears the tag on the slot-0 root layout after mapping has finished with it.
        this.parentLayout.setTag(null);
        // Stores this binding on the root view, so a later lookup of the binding from that view
        // returns this object.
        setRootTag(root);
        // Narrows the all-ones starting flags to a single pending bit and schedules the first
        // rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return ((mDirtyFlags != 0) || false);
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the id of the viewModel variable
        if (2 == variableId) {
            // A value of another type throws ClassCastException at this cast. A null passes the
            // cast and clears the stored view model.
            setViewModel((com.fenremex.msecurity.ui.fragment.home.HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.fenremex.msecurity.ui.fragment.home.HomeViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }
    
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default: return false;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
