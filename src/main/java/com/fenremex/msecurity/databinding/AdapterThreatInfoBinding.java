/*
 * Gives typed access to the threat info row: one ExpandableLayout field, plus a nullable
 * ThreatInfo item read by getItem and written by the abstract setItem. The static inflate
 * overloads build the tree from R.layout.adapter_threat_info through
 * ViewDataBinding.inflateInternal, while bind wraps a tree already inflated from that layout. Each
 * overload without a component argument fills one in from DataBindingUtil.getDefaultComponent and
 * forwards to the deprecated overload that takes it, so both routes reach the same internal call.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.expandablelayout.ExpandableLayout;
import com.fenremex.msecurity.model.ThreatInfo;

public abstract class AdapterThreatInfoBinding extends ViewDataBinding {

    // Bound data
    @Nullable
    @Bindable
    protected ThreatInfo mItem;

    // Data fields
    public final ExpandableLayout expandableLayout;

    /**
     * localFieldCount is the number of observable fields the base class tracks. The subclass in
     * this package passes 0.
     */
    protected AdapterThreatInfoBinding(final Object bindingComponent, final View root, final int localFieldCount,
                                       final ExpandableLayout expandableLayout) {
        super(bindingComponent, root, localFieldCount);
        // Set once here and final, so the field keeps pointing at the same expandable view for the
        // life of the binding.
        this.expandableLayout = expandableLayout;
    }

    /**
     * Gets the bound data
     *
     * @return the bound data
     */
    @Nullable
    public ThreatInfo getItem() {
        return mItem;
    }

    /**
     * Sets the bound data
     *
     * @param item
     *         the bound data
     */
    public abstract void setItem(@Nullable ThreatInfo item);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static methods                                                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //// Inflate methods

    @NonNull
    public static AdapterThreatInfoBinding inflate(@NonNull final LayoutInflater inflater,
                                                   @Nullable final ViewGroup root, final boolean attachToRoot) {
        // With attachToRoot true, the inflated view is added to root. With false, root only
        // supplies layout parameters, and root may be null.
        return inflate(inflater, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AdapterThreatInfoBinding inflate(@NonNull final LayoutInflater inflater,
                                                   @Nullable final ViewGroup root, final boolean attachToRoot,
                                                   @Nullable final Object bindingComponent) {
        // The cast holds only if the layout id resolves to a binding of this type; otherwise it
        // throws ClassCastException.
        return (AdapterThreatInfoBinding) ViewDataBinding.inflateInternal(inflater, R.layout.adapter_threat_info, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static AdapterThreatInfoBinding inflate(@NonNull final LayoutInflater inflater) {
        // The default component stays null unless one has been set through
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AdapterThreatInfoBinding inflate(@NonNull final LayoutInflater inflater,
                                                   @Nullable final Object bindingComponent) {
        // Inflates with a null parent and attachToRoot false. The returned root therefore has no
        // parent layout parameters, and the caller must add it to a container.
        return (AdapterThreatInfoBinding) ViewDataBinding.inflateInternal(inflater, R.layout.adapter_threat_info, null,
                false, bindingComponent);
    }

    //// Bind view methods

    @NonNull
    public static AdapterThreatInfoBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AdapterThreatInfoBinding bind(@NonNull final View view,
                                                @Nullable final Object bindingComponent) {
        // view must be the root of a tree inflated from adapter_threat_info, because the binding
        // is resolved by that layout id.
        return (AdapterThreatInfoBinding) bind(bindingComponent, view, R.layout.adapter_threat_info);
    }
}
