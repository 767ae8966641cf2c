/*
 * Concrete binding for the folder chooser dialog. The constructor maps the ConstraintLayout root
 * and four child views by id, tags the root and marks the binding dirty. The only state is
 * mDirtyFlags, guarded by this: invalidateAll sets it to 1, hasPendingBindings tests it and
 * executeBindings resets it to 0.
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

public class DialogFolderChooserBindingImpl extends DialogFolderChooserBinding {

    private static final @Nullable ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final @Nullable SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 4 index the array from mapBindings. Slot 0 holds the root, so the size passed
        // below is 5.
        sViewsWithIds.put(R.id.textDialogTitle, 1);
        sViewsWithIds.put(R.id.recyclerView, 2);
        sViewsWithIds.put(R.id.buttonCancel, 3);
        sViewsWithIds.put(R.id.buttonChoose, 4);
    }

    // views
    private final @NonNull ConstraintLayout mboundView0;

    /**
     * Starts at -1, so hasPendingBindings returns true before the constructor's invalidateAll sets
     * the flags to 1.
     */
    private long mDirtyFlags = -1L;

    public DialogFolderChooserBindingImpl(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private DialogFolderChooserBindingImpl(final DataBindingComponent bindingComponent, final View root,
                                           final Object[] bindings) {
        // The superclass takes the buttons first, so slots 3 and 4 lead, then slot 2 as the
        // RecyclerView and slot 1 as the TextView. Any type mismatch at an id throws
        // ClassCastException.
        super(bindingComponent, root, 0, (android.widget.Button) bindings[3],
                (android.widget.Button) bindings[4],
                (androidx.recyclerview.widget.RecyclerView) bindings[2],
                (android.widget.TextView) bindings[1]);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root is kept here because the base class has no field for it. Its tag is cleared
        // after mapBindings has read it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // Schedules a later executeBindings instead of running it inline, so repeated
        // invalidations lead to a single pass.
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
        return variableSet;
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
