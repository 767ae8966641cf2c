/*
 * Wraps an inflated fragment_log view tree. The public constructor has mapBindings place the root
 * and ten views with ids into an eleven-slot array. The private constructor passes those slots,
 * cast to their widget types, to FragmentLogBinding. A LogViewModel arrives through setVariable or
 * setViewModel and is only stored. The dirty flag is set by invalidateAll, read by
 * hasPendingBindings and cleared by executeBindings, each under the binding's lock.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

/**
 * Binding for fragment_log. The view model is stored but never read when binding runs.
 */
public class FragmentLogBindingImpl extends FragmentLogBinding {

    /**
     * Null because fragment_log includes no other binding layouts.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 10 follow the order of the views in the layout and must equal the
        // bindings[n] indices used in the private constructor. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.upper_layout, 1);
        sViewsWithIds.put(R.id.statusBarView, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.guideline, 4);
        sViewsWithIds.put(R.id.relative_box, 5);
        sViewsWithIds.put(R.id.text_activity_log, 6);
        sViewsWithIds.put(R.id.relative_log, 7);
        sViewsWithIds.put(R.id.recyclerView, 8);
        sViewsWithIds.put(R.id.textLog, 9);
        sViewsWithIds.put(R.id.below_layout, 10);
    }

    /**
     * root must be the top of an inflated fragment_log tree. Slot 0 ends up holding it, and the
     * private constructor passes that slot on as parentLayout.
     */
    public FragmentLogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 slots are the root plus the 10 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order (alphabetical by field name).
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (androidx.constraintlayout.widget.Guideline) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[8]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[7]
            , (com.fenremex.msecurity.common.StatusBarView) bindings[2]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        // parentLayout is slot 0, the root. Its layout tag is cleared once the views are mapped.
        this.parentLayout.setTag(null);
        // Tags the root view so it can be matched back to this binding.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value counts as pending until executeBindings resets it.
                mDirtyFlags = 0x2L;
        }
        // Asks ViewDataBinding to schedule the pass that ends in executeBindings. The flag here is
        // 0x2 rather than 0x1, but only whether it is nonzero is ever read.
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
        // Only id 2 is accepted. Other ids return false, and a wrong type for id 2 throws
        // ClassCastException.
        boolean variableSet = true;
        // 2 is the id of the viewModel variable
        if (2 == variableId) {
            // Example: setVariable(2, model) casts model, stores it and returns true.
            // setVariable(5, model) leaves mViewModel unchanged and returns false.
            setViewModel((com.fenremex.msecurity.ui.fragment.log.LogViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.fenremex.msecurity.ui.fragment.log.LogViewModel ViewModel) {
        // Stores only, with no rebind, since nothing reads the view model.
        this.mViewModel = ViewModel;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound to any view, so resetting the flag is the whole pass.
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is tracked (local field count 0), so every id reaches default and returns
        // false.
        switch (localFieldId) {
            default: return false;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
