/*
 * Gives typed access to the folder chooser dialog: cancel and choose Buttons, a RecyclerView and a
 * title TextView, with no bound data variable. The static inflate overloads build the tree from
 * R.layout.dialog_folder_chooser through ViewDataBinding.inflateInternal, and bind wraps a tree
 * already inflated from that layout. Overloads without a component argument fetch
 * DataBindingUtil.getDefaultComponent and forward to the deprecated overload that takes one.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenremex.msecurity.R;

public abstract class DialogFolderChooserBinding extends ViewDataBinding {

    // Data fields
    public final Button buttonCancel;
    public final Button buttonChoose;
    public final RecyclerView recyclerView;
    public final TextView textDialogTitle;

    /**
     * The views arrive already cast by the subclass. localFieldCount is the number of observable
     * fields the base class tracks, and the subclass passes 0.
     */
    protected DialogFolderChooserBinding(final Object bindingComponent, final View root, final int localFieldCount,
                                         final Button buttonCancel, final Button buttonChoose,
                                         final RecyclerView recyclerView, final TextView textDialogTitle) {
        super(bindingComponent, root, localFieldCount);
        this.buttonCancel = buttonCancel;
        this.buttonChoose = buttonChoose;
        // Holds the list view itself. An adapter and layout manager are not set here, so a caller
        // must attach them before the list shows anything.
        this.recyclerView = recyclerView;
        this.textDialogTitle = textDialogTitle;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static methods                                                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //// Inflate methods

    @NonNull
    public static DialogFolderChooserBinding inflate(@NonNull final LayoutInflater inflater,
                                                     @Nullable final ViewGroup root, final boolean attachToRoot) {
        // With attachToRoot true, the dialog view is added to root. With false, root only supplies
        // layout parameters and may be null.
        return inflate(inflater, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogFolderChooserBinding inflate(@NonNull final LayoutInflater inflater,
                                                     @Nullable final ViewGroup root, final boolean attachToRoot,
                                                     @Nullable final Object bindingComponent) {
        // The cast holds only if dialog_folder_chooser resolves to a binding of this type;
        // otherwise it throws ClassCastException.
        return (DialogFolderChooserBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_folder_chooser,
                root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogFolderChooserBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogFolderChooserBinding inflate(@NonNull final LayoutInflater inflater,
                                                     @Nullable final Object bindingComponent) {
        // Inflates with a null parent and attachToRoot false, so the returned root is unattached
        // and has no container layout parameters.
        return (DialogFolderChooserBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_folder_chooser,
                null,
                false, bindingComponent);
    }

    //// Bind view methods

    @NonNull
    public static DialogFolderChooserBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogFolderChooserBinding bind(@NonNull final View view,
                                                  @Nullable final Object bindingComponent) {
        // view must be the root of a tree inflated from dialog_folder_chooser, because the binding
        // is resolved by that layout id.
        return (DialogFolderChooserBinding) bind(bindingComponent, view, R.layout.dialog_folder_chooser);
    }
}
