/*
 * Builds the concrete activity_main binding. The public constructor has mapBindings gather the
 * root and eight views with ids into a nine-slot array, and the private constructor casts each
 * slot into a base-class field. Because nothing is bound, the rebind cycle only tracks a flag:
 * invalidateAll sets it and requests a rebind, executeBindings clears it, and hasPendingBindings
 * reads it. Every access to mDirtyFlags takes the instance lock.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

/**
 * Binding for activity_main. No expressions are bound, so it only holds view references and
 * tracks whether a rebind is pending.
 */
public class ActivityMainBindingImpl extends ActivityMainBinding {

    /**
     * Null because the layout has no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 8 follow the order of the views in the layout and must equal the
        // bindings[n] indices used in the private constructor. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.fragment_container, 1);
        sViewsWithIds.put(R.id.bottom_nav_view, 2);
        sViewsWithIds.put(R.id.drawer_content_container, 3);
        sViewsWithIds.put(R.id.linear_nav_view, 4);
        sViewsWithIds.put(R.id.nav_view, 5);
        sViewsWithIds.put(R.id.nav_footer, 6);
        sViewsWithIds.put(R.id.button_try_premium, 7);
        sViewsWithIds.put(R.id.button_enter_licence_key, 8);
    }

    /**
     * For example, mapBindings stores the view with id button_try_premium in bindings[7], and the
     * private constructor passes that on as buttonTryPremium.
     */
    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 slots are the root plus the 8 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    /**
     * bindings[7] and bindings[8] are both Buttons, so swapping their numbers in sViewsWithIds
     * would exchange buttonTryPremium and buttonEnterLicenceKey with no error. Swapping views of
     * different types would fail the cast here instead.
     */
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order (alphabetical by field name).
        super(bindingComponent, root, 0
            , (com.fenremex.msecurity.common.BottomNavViewIndicator) bindings[2]
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[7]
            , (com.google.android.material.internal.ScrimInsetsFrameLayout) bindings[3]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[6]
            , (com.google.android.material.navigation.NavigationView) bindings[5]
            );
        // drawerLayout is slot 0, the root. Its layout tag is cleared once the views are mapped.
        this.drawerLayout.setTag(null);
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
