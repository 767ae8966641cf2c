/*
 * Declares the log screen's binding type: eleven final view references, including a RecyclerView,
 * plus a settable view model. Subclasses find the views, pass them positionally into the protected
 * constructor, and implement setViewModel. The static inflate overloads all reach inflateInternal
 * with R.layout.fragment_log, and the bind overloads wrap an already-inflated view of that layout.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.StatusBarView;
import com.fenremex.msecurity.ui.fragment.log.LogViewModel;

public abstract class FragmentLogBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout belowLayout;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout relativeBox;

  @NonNull
  public final RelativeLayout relativeLog;

  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView textActivityLog;

  @NonNull
  public final TextView textLog;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ConstraintLayout upperLayout;

  /**
   * Null until setViewModel is called on a subclass. getViewModel returns it as is.
   */
  @Bindable
  protected LogViewModel mViewModel;

  /**
   * Views arrive by position and are assigned once to final fields. Three ConstraintLayouts, two
   * RelativeLayouts and two TextViews share types, so a misordered call would compile but fill the
   * wrong fields.
   */
  protected FragmentLogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout belowLayout, Guideline guideline, ConstraintLayout parentLayout,
      RecyclerView recyclerView, RelativeLayout relativeBox, RelativeLayout relativeLog,
      StatusBarView statusBarView, TextView textActivityLog, TextView textLog, Toolbar toolbar,
      ConstraintLayout upperLayout) {
    // The local field count sizes the base class's tracking of observable fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.belowLayout = belowLayout;
    this.guideline = guideline;
    this.parentLayout = parentLayout;
    this.recyclerView = recyclerView;
    this.relativeBox = relativeBox;
    this.relativeLog = relativeLog;
    this.statusBarView = statusBarView;
    this.textActivityLog = textActivityLog;
    this.textLog = textLog;
    this.toolbar = toolbar;
    this.upperLayout = upperLayout;
  }

  public abstract void setViewModel(@Nullable LogViewModel viewModel);

  @Nullable
  public LogViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component. root and attachToRoot keep their usual LayoutInflater meaning.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates fragment_log with a null parent and does not attach it.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The same call as the four-argument overload, but with no parent and no attachment.
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, null, false, component);
  }

  public static FragmentLogBinding bind(@NonNull View view) {
    // Wraps an existing fragment_log root using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentLogBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of ViewDataBinding.bind to this type, for the fragment_log layout id.
    return (FragmentLogBinding)bind(component, view, R.layout.fragment_log);
  }
}
