/*
 * Concrete binding for the whitelist row. The constructor maps the RelativeLayout root and five
 * child views by id into the superclass fields, tags the root and marks the binding dirty.
 * mDirtyFlags, guarded by this, is set by invalidateAll, tested by hasPendingBindings and cleared
 * by executeBindings. Variable id 1 is cast to WhiteListEntry and stored in mItem.
 */
package com.fenremex.msecurity.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.model.WhiteListEntry;

public class AdapterWhiteListBindingImpl extends AdapterWhiteListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 1 to 5 map the row's child ids, and slot 0 holds the root, so mapBindings is asked
        // for 6 entries.
        sViewsWithIds.put(R.id.checkBoxSelectWhiteListEntry, 1);
        sViewsWithIds.put(R.id.imageFileIconWhiteList, 2);
        sViewsWithIds.put(R.id.textFileBaseNameWhiteList, 3);
        sViewsWithIds.put(R.id.textFileNameWhiteList, 4);
        sViewsWithIds.put(R.id.imageDelete, 5);
    }

    /**
     * Starts at -1 (all bits set), so the binding counts as pending until the first
     * executeBindings.
     */
    private long mDirtyFlags = -1L;

    public AdapterWhiteListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6,
                sIncludes, sViewsWithIds));
    }

    private AdapterWhiteListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // bindings[0], the root, lands in relativeLayout. bindings[5] (imageDelete) is passed
        // before bindings[2] because the superclass orders its parameters that way rather than by
        // slot number.
        super(bindingComponent, root, 0,
                (android.widget.CheckBox) bindings[1],
                (android.widget.ImageView) bindings[5],
                (android.widget.ImageView) bindings[2],
                (android.widget.RelativeLayout) bindings[0],
                (android.widget.TextView) bindings[3],
                (android.widget.TextView) bindings[4]
        );

        // Clears the root's tag once mapBindings has read it. The root already lives in
        // relativeLayout, so no separate root field is kept.
        this.relativeLayout.setTag(null);

        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 1L << 1 equals 2, so hasPendingBindings returns true from here until executeBindings
            // sets the flags to 0.
            mDirtyFlags = 1L << 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean setVariable(int variableId,
                               @Nullable Object variable) {
        boolean isVariable = true;

        if (1 == variableId) {
            // An object of any other type passed with id 1 throws ClassCastException, while null
            // clears the item.
            setItem((WhiteListEntry) variable);

        } else {
            isVariable = false;
        }

        return isVariable;
    }

    @Override
    public void setItem(@Nullable WhiteListEntry mItem) {
        this.mItem = mItem;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object,
                                    int fieldId) {
        return false;
    }
}
