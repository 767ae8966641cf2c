/*
 * Wires the white list screen's inflated views into the fields declared by
 * ActivityWhiteListBinding and holds its WhiteListViewModel. Construction runs mapBindings over
 * the root with a 15-slot array built from the static id table. It then casts the slots into the
 * superclass constructor, tags the root and calls invalidateAll. That call sets mDirtyFlags and
 * schedules executeBindings through requestRebind. executeBindings only resets the flags, so
 * hasPendingBindings is true from invalidation until the next pass.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

public class ActivityWhiteListBindingImpl extends ActivityWhiteListBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Ids map to indexes 1 to 14. Index 0 is the root ConstraintLayout, which needs no entry.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.frameToolbar, 1);
        sViewsWithIds.put(R.id.statusBarView, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.upper_layout, 4);
        sViewsWithIds.put(R.id.guideline, 5);
        sViewsWithIds.put(R.id.relative_box, 6);
        sViewsWithIds.put(R.id.text_activity_whitelist, 7);
        sViewsWithIds.put(R.id.relative_white_list, 8);
        sViewsWithIds.put(R.id.recyclerView, 9);
        sViewsWithIds.put(R.id.textWhiteList, 10);
        sViewsWithIds.put(R.id.linear_remove, 11);
        sViewsWithIds.put(R.id.button_remove_selected, 12);
        sViewsWithIds.put(R.id.button_remove_all, 13);
        sViewsWithIds.put(R.id.below_layout, 14);
    }

    public ActivityWhiteListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 15 covers indexes 0 through 14.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ActivityWhiteListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the superclass argument order, not slot order. Slot 14 is belowLayout, slot
        // 13 is buttonRemoveAll and slot 12 is buttonRemoveSelected, so an edit to the table must
        // be mirrored here.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[14]
            , (android.widget.Button) bindings[13]
            , (android.widget.Button) bindings[12]
            , (android.widget.FrameLayout) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[9]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[8]
            , (com.fenremex.msecurity.common.StatusBarView) bindings[2]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[10]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            );
        // Clears the tag the root view carried for mapping. parentLayout is slot 0.
        this.parentLayout.setTag(null);
        // Stores this binding on the root so later lookups from the view find it.
        setRootTag(root);
        // Schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites all flags with one nonzero value, which is all hasPendingBindings
                // checks.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 goes to setViewModel, and a value of another type throws ClassCastException there.
        // Any other id returns false and changes nothing.
        if (2 == variableId) {
            setViewModel((com.fenremex.msecurity.ui.activity.whitelist.WhiteListViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.fenremex.msecurity.ui.activity.whitelist.WhiteListViewModel ViewModel) {
        // Stores the model that getViewModel returns. No dirty bit is set and no rebind is
        // requested.
        this.mViewModel = ViewModel;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No expression uses the model, so a pass only clears the pending flags.
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With 0 local observable fields registered, there is never a field change to handle.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
