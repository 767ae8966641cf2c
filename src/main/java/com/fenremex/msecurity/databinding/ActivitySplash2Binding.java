/*
 * Declares typed handles for the four views of the activity_splash_2 layout, along with the static
 * entry points that inflate the layout or attach a binding to it. The overloads without a
 * component argument fetch DataBindingUtil's default component and forward to the overloads that
 * take one. Those hand R.layout.activity_splash_2 to ViewDataBinding, which constructs the
 * concrete subclass. The subclass then fills the final fields through the protected constructor,
 * so the fields are set once and never change afterwards.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.StatusBarView;
import com.google.android.material.circularreveal.CircularRevealRelativeLayout;

/**
 * Base binding for activity_splash_2: the logo and the layout revealed around it. It holds no
 * bound variable.
 */
public abstract class ActivitySplash2Binding extends ViewDataBinding {
  /**
   * Filled from slot 2 of the implementation's mapped array, the view with id
   * circular_relative_layout.
   */
  @NonNull
  public final CircularRevealRelativeLayout circularRelativeLayout;

  /**
   * Slot 0 of the mapped array, so it is the same view object passed as _root.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  /**
   * Filled from slot 3, the view with id image_fenremex_logo.
   */
  @NonNull
  public final ImageView imageFenremexLogo;

  /**
   * Filled from slot 1, the view with id statusBarView.
   */
  @NonNull
  public final StatusBarView statusBarView;

  protected ActivitySplash2Binding(Object _bindingComponent, View _root, int _localFieldCount,
      CircularRevealRelativeLayout circularRelativeLayout, ConstraintLayout constraintLayout,
      ImageView imageFenremexLogo, StatusBarView statusBarView) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    // The fields are final, so these assignments are their only ones, and Java requires the super
    // call to come before them.
    this.circularRelativeLayout = circularRelativeLayout;
    this.constraintLayout = constraintLayout;
    this.imageFenremexLogo = imageFenremexLogo;
    this.statusBarView = statusBarView;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ActivitySplash2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When no default component was ever set, the forwarded component is null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySplash2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivitySplash2Binding>inflateInternal(inflater, R.layout.activity_splash_2, root, attachToRoot, component);
  }

  /**
   * Same as inflate(inflater, null, false) with the default component.
   */
  @NonNull
  public static ActivitySplash2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySplash2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ActivitySplash2Binding>inflateInternal(inflater, R.layout.activity_splash_2, null, false, component);
  }

  /**
   * The view must be the root of an already inflated activity_splash_2 layout.
   */
  public static ActivitySplash2Binding bind(@NonNull View view) {
    // Forwards with the default component, and the two-argument overload does the lookup by layout
    // id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySplash2Binding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ActivitySplash2Binding holds.
    return (ActivitySplash2Binding)bind(component, view, R.layout.activity_splash_2);
  }
}
