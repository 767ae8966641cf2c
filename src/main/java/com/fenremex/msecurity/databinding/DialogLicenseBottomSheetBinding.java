/*
 * Gives typed access to the license bottom sheet layout through eleven final view fields: a
 * FrameLayout, two LinearLayouts, an EditText, two ImageViews, two Buttons and three TextViews.
 * The layout has no bound data variable. The static inflate overloads build the tree from
 * R.layout.dialog_license_bottom_sheet through ViewDataBinding.inflateInternal, and bind wraps a
 * tree already inflated from that layout. Overloads without a component argument fill one in from
 * DataBindingUtil.getDefaultComponent and forward to the deprecated overload that takes it.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

public abstract class DialogLicenseBottomSheetBinding extends ViewDataBinding {

    // Data fields
    public final FrameLayout buttonLicense;
    public final LinearLayout designBottomSheet;
    public final EditText editLicense;
    public final ImageView imageFenremexLogo;
    public final LinearLayout layoutAboutScreen;
    public final ImageView scanBackButton;
    public final TextView textCopy;
    /**
     * textEULA and textSite are Buttons despite their prefix. Code that casts or styles them as
     * plain TextViews still works because Button extends TextView.
     */
    public final Button textEULA;
    public final TextView textLicense;
    public final Button textSite;
    public final TextView textZMS;

    /**
     * Takes the eleven views in this fixed order. An implementing subclass must pass each one
     * already cast from its mapBindings slot, so a swapped argument of the same type would bind
     * the wrong view without any error.
     */
    protected DialogLicenseBottomSheetBinding(final Object bindingComponent, final View root, final int localFieldCount,
                                              final FrameLayout buttonLicense, final LinearLayout designBottomSheet,
                                              final EditText editLicense, final ImageView imageFenremexLogo,
                                              final LinearLayout layoutAboutScreen, final ImageView scanBackButton,
                                              final TextView textCopy, final Button textEULA,
                                              final TextView textLicense, final Button textSite,
                                              final TextView textZMS) {
        // localFieldCount is the number of observable fields the base class tracks. With no data
        // variable in this layout, none are expected.
        super(bindingComponent, root, localFieldCount);
        this.buttonLicense = buttonLicense;
        this.designBottomSheet = designBottomSheet;
        this.editLicense = editLicense;
        this.imageFenremexLogo = imageFenremexLogo;
        this.layoutAboutScreen = layoutAboutScreen;
        this.scanBackButton = scanBackButton;
        this.textCopy = textCopy;
        this.textEULA = textEULA;
        this.textLicense = textLicense;
        this.textSite = textSite;
        this.textZMS = textZMS;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static methods                                                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //// Inflate methods

    @NonNull
    public static DialogLicenseBottomSheetBinding inflate(@NonNull final LayoutInflater inflater,
                                                          @Nullable final ViewGroup root, final boolean attachToRoot) {
        // With attachToRoot true, the sheet view is added to root. With false, root only supplies
        // layout parameters and may be null.
        return inflate(inflater, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogLicenseBottomSheetBinding inflate(@NonNull final LayoutInflater inflater,
                                                          @Nullable final ViewGroup root, final boolean attachToRoot,
                                                          @Nullable final Object bindingComponent) {
        // The cast holds only if dialog_license_bottom_sheet resolves to a binding of this type;
        // otherwise it throws ClassCastException.
        return (DialogLicenseBottomSheetBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.dialog_license_bottom_sheet,
                root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogLicenseBottomSheetBinding inflate(@NonNull final LayoutInflater inflater) {
        // The default component stays null unless one has been set through
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogLicenseBottomSheetBinding inflate(@NonNull final LayoutInflater inflater,
                                                          @Nullable final Object bindingComponent) {
        // Inflates with a null parent and attachToRoot false, so the caller gets an unattached
        // root to hand to its sheet container.
        return (DialogLicenseBottomSheetBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_license_bottom_sheet,
                null,
                false, bindingComponent);
    }

    //// Bind view methods

    @NonNull
    public static DialogLicenseBottomSheetBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogLicenseBottomSheetBinding bind(@NonNull final View view,
                                                       @Nullable final Object bindingComponent) {
        // view must be the root of a tree inflated from dialog_license_bottom_sheet, because the
        // binding is resolved by that layout id.
        return (DialogLicenseBottomSheetBinding) bind(bindingComponent, view, R.layout.dialog_license_bottom_sheet);
    }
}
