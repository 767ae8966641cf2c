/*
 * Concrete binding for the threat info row. The constructor maps the root ConstraintLayout and the
 * ExpandableLayout by id, tags the root with this binding and marks everything dirty. mDirtyFlags,
 * guarded by this, is set to 2 by invalidateAll, tested by hasPendingBindings and reset to 0 by
 * executeBindings. Variable id 1 is cast to ThreatInfo and stored in mItem.
 */
package com.fenremex.msecurity.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.model.ThreatInfo;

public class AdapterThreatInfoBindingImpl extends AdapterThreatInfoBinding {

    private static final @Nullable ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final @Nullable SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 1 of the mapBindings array holds the expandable layout. Slot 0 is the root, which
        // gives the array size of 2 used below.
        sViewsWithIds.put(R.id.expandable_layout, 1);
    }

    // views
    private final @NonNull ConstraintLayout mboundView0;

    /**
     * Starts at -1 (all bits set), so the binding counts as pending until the first
     * executeBindings, even before invalidateAll runs.
     */
    private long mDirtyFlags = -1L;

    public AdapterThreatInfoBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private AdapterThreatInfoBindingImpl(final DataBindingComponent bindingComponent, final View root,
                                         final Object[] bindings) {
        // The view at slot 1 must be an ExpandableLayout; any other type at that id throws
        // ClassCastException here.
        super(bindingComponent, root, 0, (com.fenremex.msecurity.common.expandablelayout.ExpandableLayout) bindings[1]);
        // The base class has no field for the root, so it is kept here. Its tag is cleared after
        // mapBindings has read it.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2;
        }
        // Schedules executeBindings to run later rather than calling it inline, so several
        // invalidations in a row collapse into one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        if (1 == variableId) {
            // An object of any other type passed with id 1 throws ClassCastException. Null passes
            // the cast and clears the item.
            setItem((ThreatInfo) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setItem(@Nullable final ThreatInfo item) {
        mItem = item;
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
