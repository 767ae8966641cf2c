/*
 * Gives typed access to the feedback dialog: back and send Buttons, an EditText and a TextView,
 * with no bound data variable. The static inflate overloads build the tree from
 * R.layout.dialog_feedback through ViewDataBinding.inflateInternal, and bind wraps a tree already
 * inflated from that layout. Overloads without a component argument take
 * DataBindingUtil.getDefaultComponent and forward to the deprecated overload that accepts one.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

public abstract class DialogFeedbackBinding extends ViewDataBinding {

    // Data fields
    public final Button buttonBack;
    public final Button buttonSend;
    public final EditText editTextFeedback;
    public final TextView textSendFeedback;

    /**
     * The views arrive already cast by the subclass. localFieldCount is the number of observable
     * fields the base class tracks, and the subclass passes 0.
     */
    protected DialogFeedbackBinding(final Object bindingComponent, final View root, final int localFieldCount,
                                    final Button buttonBack, final Button buttonSend, final EditText editTextFeedback,
                                    final TextView textSendFeedback) {
        super(bindingComponent, root, localFieldCount);
        this.buttonBack = buttonBack;
        this.buttonSend = buttonSend;
        this.editTextFeedback = editTextFeedback;
        // Every field is final and set only here, so each one refers to the same view for the life
        // of the binding.
        this.textSendFeedback = textSendFeedback;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static methods                                                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    //// Inflate methods

    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull final LayoutInflater inflater,
                                                @Nullable final ViewGroup root, final boolean attachToRoot) {
        // With attachToRoot true, the dialog view is added to root. With false, root only supplies
        // layout parameters and may be null.
        return inflate(inflater, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull final LayoutInflater inflater,
                                                @Nullable final ViewGroup root, final boolean attachToRoot,
                                                @Nullable final Object bindingComponent) {
        // The cast holds only if dialog_feedback resolves to a binding of this type; otherwise it
        // throws ClassCastException.
        return (DialogFeedbackBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_feedback, root,
                attachToRoot, bindingComponent);
    }

    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull final LayoutInflater inflater,
                                                @Nullable final Object bindingComponent) {
        // Inflates with a null parent and attachToRoot false, which suits handing the returned
        // root to a dialog as its content.
        return (DialogFeedbackBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_feedback, null,
                false, bindingComponent);
    }

    //// Bind view methods

    @NonNull
    public static DialogFeedbackBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static DialogFeedbackBinding bind(@NonNull final View view,
                                             @Nullable final Object bindingComponent) {
        // view must be the root of a tree inflated from dialog_feedback, because the binding is
        // resolved by that layout id.
        return (DialogFeedbackBinding) bind(bindingComponent, view, R.layout.dialog_feedback);
    }
}
