/*
 * Declares the typed view fields and the WhiteListViewModel slot of the white list screen's
 * binding, plus static factories that inflate or bind its layout. Every factory ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind, keyed by R.layout.activity_white_list.
 * Those calls create the concrete subclass, whose constructor hands each mapped view to the
 * protected constructor here. Overloads without a component fill it in from
 * DataBindingUtil.getDefaultComponent().
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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
import com.fenremex.msecurity.ui.activity.whitelist.WhiteListViewModel;

/**
 * Subclasses supply setViewModel. The view fields are set once in the constructor and never change
 * afterwards.
 */
public abstract class ActivityWhiteListBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout belowLayout;

  @NonNull
  public final Button buttonRemoveAll;

  @NonNull
  public final Button buttonRemoveSelected;

  @NonNull
  public final FrameLayout frameToolbar;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final LinearLayout linearRemove;

  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout relativeBox;

  @NonNull
  public final RelativeLayout relativeWhiteList;

  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView textActivityWhitelist;

  @NonNull
  public final TextView textWhiteList;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ConstraintLayout upperLayout;

  /**
   * Written by the subclass's setViewModel and read through getViewModel. It stays null until a
   * model is set.
   */
  @Bindable
  protected WhiteListViewModel mViewModel;

  /**
   * The view arguments are positional and sorted by field name. Two arguments of the same type can
   * therefore be swapped without a compile error, for example the two buttons. A swap would bind
   * the wrong view, so a subclass must pass them in exactly this order.
   */
  protected ActivityWhiteListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout belowLayout, Button buttonRemoveAll, Button buttonRemoveSelected,
      FrameLayout frameToolbar, Guideline guideline, LinearLayout linearRemove,
      ConstraintLayout parentLayout, RecyclerView recyclerView, RelativeLayout relativeBox,
      RelativeLayout relativeWhiteList, StatusBarView statusBarView, TextView textActivityWhitelist,
      TextView textWhiteList, Toolbar toolbar, ConstraintLayout upperLayout) {
    // The base class records the component, the root and the observable field count before any
    // view field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.belowLayout = belowLayout;
    this.buttonRemoveAll = buttonRemoveAll;
    this.buttonRemoveSelected = buttonRemoveSelected;
    this.frameToolbar = frameToolbar;
    this.guideline = guideline;
    this.linearRemove = linearRemove;
    this.parentLayout = parentLayout;
    this.recyclerView = recyclerView;
    this.relativeBox = relativeBox;
    this.relativeWhiteList = relativeWhiteList;
    this.statusBarView = statusBarView;
    this.textActivityWhitelist = textActivityWhitelist;
    this.textWhiteList = textWhiteList;
    this.toolbar = toolbar;
    this.upperLayout = upperLayout;
  }

  public abstract void setViewModel(@Nullable WhiteListViewModel viewModel);

  @Nullable
  public WhiteListViewModel getViewModel() {
    // Returns the last value passed to setViewModel, or null.
    return mViewModel;
  }

  @NonNull
  public static ActivityWhiteListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passing root with attachToRoot false gives the new view layout parameters from root without
    // adding it to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWhiteListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.activity_white_list. When attachToRoot is true, the new view is also added
    // to root.
    return ViewDataBinding.<ActivityWhiteListBinding>inflateInternal(inflater, R.layout.activity_white_list, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityWhiteListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root view gets no layout parameters from a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityWhiteListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // root is null and attachToRoot is false, so the returned view is detached.
    return ViewDataBinding.<ActivityWhiteListBinding>inflateInternal(inflater, R.layout.activity_white_list, null, false, component);
  }

  public static ActivityWhiteListBinding bind(@NonNull View view) {
    // view must already be inflated from R.layout.activity_white_list.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityWhiteListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the lookup is keyed by this layout id.
    return (ActivityWhiteListBinding)bind(component, view, R.layout.activity_white_list);
  }
}
