/*
 * Declares typed handles for the ten id-bearing views of dialog_rate, plus the static entry points
 * that inflate the layout or attach a binding to it. These views are the rating bar with its
 * answer texts and the feedback text box with its buttons. The overloads without a component fetch
 * DataBindingUtil's default component and forward to the overloads that take one. Those pass
 * R.layout.dialog_rate to ViewDataBinding, which constructs the concrete subclass and hands the
 * views to the protected constructor. Each field is final, so a binding keeps the same view
 * references for its whole life.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

/**
 * Base binding for dialog_rate: the rating step and the feedback step that replaces it. It holds
 * no bound variable.
 */
public abstract class DialogRateBinding extends ViewDataBinding {
  /**
   * Only the reference is held. Reading or clearing the typed text is left to the caller.
   */
  @NonNull
  public final EditText editTextFeedback;

  /**
   * The container of the feedback step's buttons, which callers can show or hide as a group.
   */
  @NonNull
  public final LinearLayout linearFeedbackButtons;

  /**
   * No rating value is read or set in this class.
   */
  @NonNull
  public final RatingBar ratingBar;

  /**
   * Like every view field, this is final and filled once from the implementation's mapped slots.
   */
  @NonNull
  public final RelativeLayout relativeDialog;

  @NonNull
  public final TextView textFeedbackTitle;

  @NonNull
  public final TextView textRateCancel;

  /**
   * No click listener is attached in this class. Callers wire each answer text themselves.
   */
  @NonNull
  public final TextView textRateNever;

  @NonNull
  public final TextView textRateNotNow;

  @NonNull
  public final TextView textRateQuestion;

  /**
   * Only the reference is held. Submitting the feedback is handled outside this class.
   */
  @NonNull
  public final TextView textRateSubmit;

  /**
   * Every view arrives already cast by the implementation, and this is the only place the final
   * fields are assigned.
   */
  protected DialogRateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText editTextFeedback, LinearLayout linearFeedbackButtons, RatingBar ratingBar,
      RelativeLayout relativeDialog, TextView textFeedbackTitle, TextView textRateCancel,
      TextView textRateNever, TextView textRateNotNow, TextView textRateQuestion,
      TextView textRateSubmit) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.editTextFeedback = editTextFeedback;
    this.linearFeedbackButtons = linearFeedbackButtons;
    this.ratingBar = ratingBar;
    this.relativeDialog = relativeDialog;
    this.textFeedbackTitle = textFeedbackTitle;
    this.textRateCancel = textRateCancel;
    this.textRateNever = textRateNever;
    this.textRateNotNow = textRateNotNow;
    this.textRateQuestion = textRateQuestion;
    this.textRateSubmit = textRateSubmit;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When no default component was ever set, the forwarded component is null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<DialogRateBinding>inflateInternal(inflater, R.layout.dialog_rate, root, attachToRoot, component);
  }

  @NonNull
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false) with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<DialogRateBinding>inflateInternal(inflater, R.layout.dialog_rate, null, false, component);
  }

  /**
   * The view must be the root of an already inflated dialog_rate layout.
   */
  public static DialogRateBinding bind(@NonNull View view) {
    // Forwards with the default component, and the two-argument overload does the lookup by layout
    // id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogRateBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to DialogRateBinding holds.
    return (DialogRateBinding)bind(component, view, R.layout.dialog_rate);
  }
}
