/*
 * Binds the SKU list row layout by mapping its root ConstraintLayout and four TextViews by id into
 * the superclass fields, then tagging the root and marking the binding dirty. All pending-work
 * state lives in mDirtyFlags, guarded by this: invalidateAll sets it, hasPendingBindings reads it
 * and executeBindings clears it. Variable id 1 routes a SkuDetails to setItem, which only stores
 * it in mItem.
 */
package com.fenremex.msecurity.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.android.billingclient.api.SkuDetails;
import com.fenremex.msecurity.R;

public class AdapterSkuListBindingImpl extends AdapterSkuListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Each number is a slot in the array that mapBindings returns. Slot 0 is kept for the
        // root, so these run from 1 to 4 and the array size passed below is 5.
        sViewsWithIds.put(R.id.tvPeriod, 1);
        sViewsWithIds.put(R.id.tvPrice, 2);
        sViewsWithIds.put(R.id.tvDescription, 3);
        sViewsWithIds.put(R.id.tvFreePeriod, 4);
    }

    /**
     * Starts with every bit set (-1), so the binding reads as pending even before the
     * constructor's invalidateAll narrows the flags to 2.
     */
    private long mDirtyFlags = -1L;

    public AdapterSkuListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5,
                sIncludes, sViewsWithIds));
    }

    private AdapterSkuListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the view found at that slot. For example, bindings[3] is the
        // tvDescription view and bindings[1] the tvPeriod view. If this order and sViewsWithIds
        // disagree, construction throws ClassCastException.
        super(bindingComponent, root, 0,
                (androidx.constraintlayout.widget.ConstraintLayout) bindings[0],
                (android.widget.TextView) bindings[3],
                (android.widget.TextView) bindings[4],
                (android.widget.TextView) bindings[1],
                (android.widget.TextView) bindings[2]
        );

        this.constraintLayout.setTag(null);

        // Links root to this binding, so a later bind or getBinding lookup on that view returns
        // this instance.
        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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

        // Only id 1 is accepted. Any other id returns false so the caller can tell that this
        // layout has no such variable.
        if (1 == variableId) {
            setItem((SkuDetails) variable);

        } else {
            isVariable = false;
        }

        return isVariable;
    }

    @Override
    public void setItem(@Nullable SkuDetails mItem) {
        this.mItem = mItem;
    }

    /**
     * Clears the dirty bits under the same lock that invalidateAll takes. No view is written here,
     * so hasPendingBindings turns false without any TextView changing.
     */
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
