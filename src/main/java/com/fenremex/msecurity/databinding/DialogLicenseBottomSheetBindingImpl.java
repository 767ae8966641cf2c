/*
 * Builds the dialog_license_bottom_sheet binding. The constructor maps the eleven views of the
 * layout by id into slots and passes them to the base class in its parameter order. It then clears
 * the root's tag, registers the binding on the root and marks it dirty. mDirtyFlags, read and
 * written only under this object's lock, is the only state: invalidateAll sets it and requests a
 * rebind, executeBindings clears it, and hasPendingBindings reports it.
 */
package com.fenremex.msecurity.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenremex.msecurity.R;

/**
 * Binding for dialog_license_bottom_sheet. No expressions are bound, so it only holds view
 * references and tracks whether a rebind is pending. The root LinearLayout is designBottomSheet.
 */
public class DialogLicenseBottomSheetBindingImpl extends DialogLicenseBottomSheetBinding {

    /**
     * Null, because the layout includes no other layouts.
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
        // Ids are resolved only inside the tree under this root, so image_fenremex_logo does not
        // clash with the same id in activity_splash_2.
        sViewsWithIds.put(R.id.scan_back_button, 1);
        sViewsWithIds.put(R.id.image_fenremex_logo, 2);
        sViewsWithIds.put(R.id.textZMS, 3);
        sViewsWithIds.put(R.id.edit_license, 4);
        sViewsWithIds.put(R.id.button_license, 5);
        sViewsWithIds.put(R.id.text_license, 6);
        sViewsWithIds.put(R.id.layout_about_screen, 7);
        sViewsWithIds.put(R.id.text_site, 8);
        sViewsWithIds.put(R.id.textEULA, 9);
        sViewsWithIds.put(R.id.text_copy, 10);
    }

    /**
     * mapBindings stores each view whose id appears in sViewsWithIds at that id's slot. An id
     * absent from the tree leaves its slot null.
     */
    public DialogLicenseBottomSheetBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 slots are the root plus the 10 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    /**
     * The slots are read out of numeric order because the base constructor lists its parameters by
     * field name. For example, slot 5, a FrameLayout, comes first and slot 0, the root, comes
     * second. Each cast must match the view type the layout declares, or a ClassCastException is
     * thrown.
     */
    private DialogLicenseBottomSheetBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the super constructor's order (alphabetical by field name).
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.EditText) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[10]
            , (android.widget.Button) bindings[9]
            , (android.widget.TextView) bindings[6]
            , (android.widget.Button) bindings[8]
            , (android.widget.TextView) bindings[3]
            );
        // designBottomSheet is slot 0, the root. Its layout tag is cleared once the views are mapped.
        this.designBottomSheet.setTag(null);
        // Registers this binding on the root, so DataBindingUtil.getBinding on it returns this
        // object.
        setRootTag(root);
        // Sets the pending flag and requests a rebind, so executeBindings runs once after
        // construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Shares this object's lock with hasPendingBindings and executeBindings.
        synchronized(this) {
                // Any nonzero value counts as pending until executeBindings resets it.
                mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings for later rather than running it now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings first runs.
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
        // Nothing is bound, so clearing the flag is the entire rebind.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is ever registered, so every change report returns false.
        switch (localFieldId) {
            default: return false;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
