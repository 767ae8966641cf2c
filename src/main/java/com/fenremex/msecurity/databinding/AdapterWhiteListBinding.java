/*
 * Gives typed access to the whitelist row: a selection CheckBox, a delete ImageView, a file icon
 * ImageView, the RelativeLayout root and two TextViews. It also holds a nullable WhiteListEntry
 * item, read by getItem and written by the abstract setItem. The static inflate overloads build
 * the tree from R.layout.adapter_white_list through ViewDataBinding.inflateInternal, and bind
 * wraps a tree already inflated from that layout. Overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent on to the deprecated overload that takes one.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.model.WhiteListEntry;

public abstract class AdapterWhiteListBinding extends ViewDataBinding {

    // Bound data
    @Nullable
    @Bindable
    protected WhiteListEntry mItem;

    // Data fields
    public final CheckBox checkBoxSelectWhiteListEntry;
    public final ImageView imageDelete;
    public final ImageView imageFileIconWhiteList;
    public final RelativeLayout relativeLayout;
    public final TextView textFileBaseNameWhiteList;
    public final TextView textFileNameWhiteList;

    /**
     * Stores each view as given. The subclass hands them over already cast from its mapBindings
     * array, so the argument order here fixes which slot ends up in which field.
     */
    protected AdapterWhiteListBinding(final Object bindingComponent, final View root, final int localFieldCount,
                                      final CheckBox checkBoxSelectWhiteListEntry, final ImageView imageDelete,
                                      final ImageView imageFileIconWhiteList, final RelativeLayout relativeLayout,
                                      final TextView textFileBaseNameWhiteList, final TextView textFileNameWhiteList) {
        super(bindingComponent, root, localFieldCount);
        this.checkBoxSelectWhiteListEntry = checkBoxSelectWhiteListEntry;
        this.imageDelete = imageDelete;
        this.imageFileIconWhiteList = imageFileIconWhiteList;
        // relativeLayout is the row's root view, the one the subclass passes as bindings[0].
        this.relativeLayout = relativeLayout;
        this.textFileBaseNameWhiteList = textFileBaseNameWhiteList;
        this.textFileNameWhiteList = textFileNameWhiteList;
    }

    /**
     * Gets the bound data
     *
     * @return the bound data
     */
    @Nullable
    public WhiteListEntry getItem() {
        // Returns whatever setItem last stored. It is null until an item has been set, or after
        // null has been set.
        return mItem;
    }

    /**
     * Sets the bound data
     *
     * @param item
     *         the bound data
     */
    public abstract void setItem(@Nullable WhiteListEntry item);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static methods                                                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //// Inflate methods

    @NonNull
    public static AdapterWhiteListBinding inflate(@NonNull final LayoutInflater inflater,
                                                  @Nullable final ViewGroup root, final boolean attachToRoot) {
        // With attachToRoot true, the inflated row is added to root. With false, root only
        // supplies layout parameters, and it may be null.
        return inflate(inflater, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AdapterWhiteListBinding inflate(@NonNull final LayoutInflater inflater,
                                                  @Nullable final ViewGroup root, final boolean attachToRoot,
                                                  @Nullable final Object bindingComponent) {
        // The cast holds only if adapter_white_list resolves to a binding of this type; otherwise
        // it throws ClassCastException.
        return (AdapterWhiteListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.adapter_white_list, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static AdapterWhiteListBinding inflate(@NonNull final LayoutInflater inflater) {
        // The default component stays null unless one has been set through
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AdapterWhiteListBinding inflate(@NonNull final LayoutInflater inflater,
                                                  @Nullable final Object bindingComponent) {
        // Inflates with a null parent and attachToRoot false. The caller must therefore attach the
        // returned root, which carries no container layout parameters.
        return (AdapterWhiteListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.adapter_white_list, null,
                false, bindingComponent);
    }

    //// Bind view methods

    @NonNull
    public static AdapterWhiteListBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static AdapterWhiteListBinding bind(@NonNull final View view,
                                               @Nullable final Object bindingComponent) {
        // view must be the root of a tree inflated from adapter_white_list, because the binding is
        // resolved by that layout id.
        return (AdapterWhiteListBinding) bind(bindingComponent, view, R.layout.adapter_white_list);
    }
}
