/*
 * Builds the concrete activity_premium binding. The public constructor has mapBindings gather the
 * root and nineteen views with ids into a twenty-slot array, and the private constructor casts
 * each slot into a base-class field. Because nothing is bound, the rebind cycle only tracks a
 * flag: invalidateAll sets it and requests a rebind, executeBindings clears it, and
 * hasPendingBindings reads it. Every access to mDirtyFlags takes the instance lock.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

/**
 * Binding for activity_premium. No expressions are bound, so it only holds view references and
 * tracks whether a rebind is pending.
 */
public class ActivityPremiumBindingImpl extends ActivityPremiumBinding {

    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 19 follow the order of the views in the layout and must equal the
        // bindings[n] indices used in the private constructor. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.statusBarView, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.view_pager, 3);
        sViewsWithIds.put(R.id.view_pager_dots, 4);
        sViewsWithIds.put(R.id.loading_layout, 5);
        sViewsWithIds.put(R.id.loading_progress_bar, 6);
        sViewsWithIds.put(R.id.loading_text_view, 7);
        sViewsWithIds.put(R.id.below_layout, 8);
        sViewsWithIds.put(R.id.text_premium_info_upper, 9);
        sViewsWithIds.put(R.id.relative_one_year_layout, 10);
        sViewsWithIds.put(R.id.text_premium_date_yearly, 11);
        sViewsWithIds.put(R.id.text_premium_price_yearly, 12);
        sViewsWithIds.put(R.id.text_premium_price_date_yearly, 13);
        sViewsWithIds.put(R.id.text_premium_ultimate_price, 14);
        sViewsWithIds.put(R.id.relative_premium_layout_info_monthly, 15);
        sViewsWithIds.put(R.id.text_premium_date_monthly, 16);
        sViewsWithIds.put(R.id.text_premium_price_monthly, 17);
        sViewsWithIds.put(R.id.text_premium_price_date_monthly, 18);
        sViewsWithIds.put(R.id.button_go_premium, 19);
    }

    /**
     * For example, mapBindings stores the view with id text_premium_price_yearly in bindings[12],
     * and the private constructor passes that on as textPremiumPriceYearly.
     */
    public ActivityPremiumBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 20 slots are the root plus the 19 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    /**
     * Nine of these slots hold TextViews, so a wrong number among them in sViewsWithIds would put
     * the wrong TextView in a field with no error. Only a type mismatch, such as a TextView
     * landing in ProgressBar slot 6, throws here.
     */
    private ActivityPremiumBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order (alphabetical by field name).
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[19]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ProgressBar) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[15]
            , (com.fenremex.msecurity.common.StatusBarView) bindings[1]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[14]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (com.fenremex.msecurity.common.ClickableViewPager) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            );
        // constraintLayout is slot 0, the root. Its layout tag is cleared once the views are mapped.
        this.constraintLayout.setTag(null);
        // Records this binding on the root view so that later lookups from the root find it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Replaces the field's all-bits-set start value, or any earlier value, with one bit,
        // because only zero versus nonzero is ever tested.
        synchronized(this) {
                // Any nonzero value counts as pending until executeBindings resets it.
                mDirtyFlags = 0x1L;
        }
        // Runs after the lock is released and schedules executeBindings rather than running it at
        // once.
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
            // There is nothing to apply, so executing only ends the pending state until the next
            // invalidateAll.
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // No observable fields are registered, so a field change never triggers a rebind.
            default: return false;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
