/*
 * Wraps an inflated list_entry_layout tree. mapBindings puts the root and four views with ids into
 * a five-slot array. The private constructor casts slots 1 to 4 into the base fields and keeps
 * slot 0 as mboundView0. A dirty flag then records whether a rebind is pending. The layout has no
 * variables, so setVariable stores nothing, and executeBindings only clears the flag; both flag
 * methods hold the binding's lock.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

/**
 * Binding for list_entry_layout. The root RelativeLayout has no id and is kept privately as
 * mboundView0; callers reach it through getRoot().
 */
public class ListEntryLayoutBindingImpl extends ListEntryLayoutBinding {

    /**
     * Null because this layout includes no other binding layouts.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 4 follow the order of the views in the layout and must equal the
        // bindings[n] indices used in the private constructor. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_icon, 1);
        sViewsWithIds.put(R.id.text_name, 2);
        sViewsWithIds.put(R.id.text_desc, 3);
        sViewsWithIds.put(R.id.switch_option, 4);
    }

    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ListEntryLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots are the root plus the 4 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    /**
     * Slots follow the layout (icon 1, name 2, desc 3, switch 4), while the super call is
     * alphabetical. So slot 4 comes second and slot 2 comes last.
     */
    private ListEntryLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order (alphabetical by field name).
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (com.fenremex.msecurity.common.switchbutton.SwitchButton) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // The root's layout tag is cleared once the views are mapped.
        this.mboundView0.setTag(null);
        // Tags the root view so it can be matched back to this binding.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value counts as pending until executeBindings resets it.
                mDirtyFlags = 0x1L;
        }
        // Called after the lock is released. It schedules the pass that ends in executeBindings.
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
        // The layout declares no variables: any id returns true and nothing is stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so every id returns false and no rebind is requested.
        switch (localFieldId) {
            default: return false;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
