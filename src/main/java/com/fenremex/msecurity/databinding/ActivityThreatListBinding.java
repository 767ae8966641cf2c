/*
 * Declares typed handles for the thirteen id-bearing views of activity_threat_list, plus a
 * ThreatListViewModel binding variable and the static inflate and bind entry points. The overloads
 * without a component fetch DataBindingUtil's default component and forward to the overloads that
 * take one. Those pass R.layout.activity_threat_list to ViewDataBinding, which constructs the
 * concrete subclass and supplies the views through the protected constructor. getViewModel reads
 * mViewModel directly, so it returns null until something assigns the field.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListViewModel;

/**
 * Base binding for activity_threat_list. It exposes each view with an id as a final field and
 * leaves setViewModel to the implementation class.
 */
public abstract class ActivityThreatListBinding extends ViewDataBinding {
  /**
   * Like every view field, this is final and set once from the implementation's mapped slots.
   */
  @NonNull
  public final ConstraintLayout belowLayout;

  /**
   * Only the reference is held. No click listener is attached in this class.
   */
  @NonNull
  public final Button buttonRemoveAll;

  @NonNull
  public final FrameLayout frameToolbar;

  /**
   * A Guideline draws nothing; it is exposed only because it carries an id.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ConstraintLayout parentLayout;

  /**
   * No adapter or layout manager is set in this class.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout relativeBox;

  @NonNull
  public final RelativeLayout relativeThreatList;

  /**
   * The custom StatusBarView type from the common package, which is also used by the splash
   * layout.
   */
  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView textActivityThreatlist;

  @NonNull
  public final TextView textThreatList;

  /**
   * This is the androidx Toolbar, not android.widget.Toolbar, so callers get the androidx type.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ConstraintLayout upperLayout;

  /**
   * Bindable so the view model is a binding variable; the implementation receives it under id 2
   * in setVariable. No expression in the layout reads it.
   */
  @Bindable
  protected ThreatListViewModel mViewModel;

  /**
   * Every view arrives already cast by the implementation, and this is the only place the final
   * fields are assigned.
   */
  protected ActivityThreatListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout belowLayout, Button buttonRemoveAll, FrameLayout frameToolbar,
      Guideline guideline, ConstraintLayout parentLayout, RecyclerView recyclerView,
      RelativeLayout relativeBox, RelativeLayout relativeThreatList, StatusBarView statusBarView,
      TextView textActivityThreatlist, TextView textThreatList, Toolbar toolbar,
      ConstraintLayout upperLayout) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.belowLayout = belowLayout;
    this.buttonRemoveAll = buttonRemoveAll;
    this.frameToolbar = frameToolbar;
    this.guideline = guideline;
    this.parentLayout = parentLayout;
    this.recyclerView = recyclerView;
    this.relativeBox = relativeBox;
    this.relativeThreatList = relativeThreatList;
    this.statusBarView = statusBarView;
    this.textActivityThreatlist = textActivityThreatlist;
    this.textThreatList = textThreatList;
    this.toolbar = toolbar;
    this.upperLayout = upperLayout;
  }

  public abstract void setViewModel(@Nullable ThreatListViewModel viewModel);

  /**
   * Returns whatever is currently in mViewModel, or null if nothing was ever stored.
   */
  @Nullable
  public ThreatListViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ActivityThreatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When no default component was ever set, the forwarded component is null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityThreatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivityThreatListBinding>inflateInternal(inflater, R.layout.activity_threat_list, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityThreatListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false) with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityThreatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ActivityThreatListBinding>inflateInternal(inflater, R.layout.activity_threat_list, null, false, component);
  }

  /**
   * The view must be the root of an already inflated activity_threat_list layout.
   */
  public static ActivityThreatListBinding bind(@NonNull View view) {
    // Forwards with the default component, and the two-argument overload does the lookup by layout
    // id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityThreatListBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ActivityThreatListBinding holds.
    return (ActivityThreatListBinding)bind(component, view, R.layout.activity_threat_list);
  }
}
