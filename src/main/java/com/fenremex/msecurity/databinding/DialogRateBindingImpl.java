/*
 * Wraps an inflated dialog_rate view tree. The public constructor has mapBindings collect the root
 * and the nine views with ids into a ten-slot array. The private constructor passes those slots,
 * cast to their widget types, to DialogRateBinding. After that only a dirty flag is kept:
 * invalidateAll sets it and asks for a rebind, hasPendingBindings reads it, and executeBindings
 * clears it without touching any view, each under the binding's own lock.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

/**
 * Binding for dialog_rate. No expressions are bound, so it only holds view references and
 * tracks whether a rebind is pending.
 */
public class DialogRateBindingImpl extends DialogRateBinding {

    /**
     * Null because the layout includes no other binding layouts. mapBindings receives it as it is.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 9 follow the order of the views in the layout and must equal the
        // bindings[n] indices used in the private constructor. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.text_rate_question, 1);
        sViewsWithIds.put(R.id.rating_bar, 2);
        sViewsWithIds.put(R.id.text_rate_never, 3);
        sViewsWithIds.put(R.id.text_rate_not_now, 4);
        sViewsWithIds.put(R.id.text_feedback_title, 5);
        sViewsWithIds.put(R.id.editTextFeedback, 6);
        sViewsWithIds.put(R.id.linear_feedback_buttons, 7);
        sViewsWithIds.put(R.id.text_rate_cancel, 8);
        sViewsWithIds.put(R.id.text_rate_submit, 9);
    }

    /**
     * root must be the top of an inflated dialog_rate tree. mapBindings walks it and places each
     * view whose id appears in sViewsWithIds at that id's slot.
     */
    public DialogRateBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 slots are the root plus the 9 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private DialogRateBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order (alphabetical by field name).
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.RatingBar) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[9]
            );
        // relativeDialog is slot 0, the root. Its layout tag is cleared once the views are mapped.
        this.relativeDialog.setTag(null);
        // Tags the root view so it can later be matched back to this binding.
        setRootTag(root);
        // Runs last, after every field is assigned, so the first pending pass starts from a fully
        // built object.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value counts as pending until executeBindings resets it.
                mDirtyFlags = 0x1L;
        }
        // Called after the lock is released. It lets ViewDataBinding schedule the pass that ends
        // in executeBindings.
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
            // Taking the same lock as invalidateAll keeps hasPendingBindings from reading the long
            // flag mid-write. No expressions exist, so no view is written.
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0 nothing is observed, so every id reaches default and no
        // rebind is requested.
        switch (localFieldId) {
            default: return false;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
