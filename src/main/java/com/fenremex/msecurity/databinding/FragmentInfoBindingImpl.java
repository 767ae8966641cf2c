/*
 * Binds the info screen's view tree to FragmentInfoBinding. mapBindings fills a 15-slot array
 * using the id table below, the private constructor casts each slot into the superclass's view
 * fields, and the rebind cycle then runs with nothing to copy. A synchronized long of dirty flags
 * links invalidateAll, hasPendingBindings and executeBindings.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

public class FragmentInfoBindingImpl extends FragmentInfoBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 14 cover the named views, and slot 0 is the root RelativeLayout, which is why
        // 15 is passed to mapBindings below.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.statusBarView, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.try_premium_layout, 3);
        sViewsWithIds.put(R.id.text_purchase_options, 4);
        sViewsWithIds.put(R.id.view_pager, 5);
        sViewsWithIds.put(R.id.viewPagerCountDots, 6);
        sViewsWithIds.put(R.id.button_go_premium_now, 7);
        sViewsWithIds.put(R.id.text_or, 8);
        sViewsWithIds.put(R.id.button_enter_licence_key, 9);
        sViewsWithIds.put(R.id.layout_premium_info, 10);
        sViewsWithIds.put(R.id.text_premium_info, 11);
        sViewsWithIds.put(R.id.image_subscriber, 12);
        sViewsWithIds.put(R.id.text_subscription_info, 13);
        sViewsWithIds.put(R.id.button_manage_subscription, 14);
    }

    /**
     * Example: view_pager is slot 5, so bindings[5] becomes the viewPager argument, cast to
     * ClickableViewPager.
     */
    public FragmentInfoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private FragmentInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must match FragmentInfoBinding's constructor. A mismatched index
        // either fails its cast or fills a field with the wrong view.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[9]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[14]
            , (android.widget.ImageView) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[0]
            , (com.fenremex.msecurity.common.StatusBarView) bindings[1]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[13]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (android.widget.RelativeLayout) bindings[3]
            , (com.fenremex.msecurity.common.ClickableViewPager) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            );
        // Clears the tag on the slot-0 root after mapping, then registers this binding on root.
        this.relativeInfoFragment.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwritten rather than OR-ed. Any nonzero value makes hasPendingBindings return
                // true until executeBindings runs.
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
            setViewModel((com.fenremex.msecurity.ui.fragment.info.InfoViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.fenremex.msecurity.ui.fragment.info.InfoViewModel ViewModel) {
        // Stores the reference without marking anything dirty, so no rebind is triggered.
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
