/*
 * Holds final, typed references to the views of the activity_about layout and provides the static
 * ways to obtain them. The inflate and bind overloads that take no component argument fill in
 * DataBindingUtil's default component. They forward to the deprecated overloads, which pass
 * R.layout.activity_about to ViewDataBinding's inflateInternal or bind. Both routes end in
 * ActivityAboutBindingImpl, which collects the views into an array and hands them to the protected
 * constructor here. The constructor only stores them, so each field refers to the same view for
 * the life of the binding.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.StatusBarView;

/**
 * Base binding for activity_about. It exposes each view with an id as a final field and holds
 * no bound variable.
 */
public abstract class ActivityAboutBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout buttonPersonalHelp;

  /**
   * The layout's root view, which the implementation fills from bindings[0].
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView textAbout;

  @NonNull
  public final TextView textCopyRight;

  @NonNull
  public final Button textEula;

  @NonNull
  public final Button textWebsite;

  @NonNull
  public final Toolbar toolbar;

  /**
   * _localFieldCount tells ViewDataBinding how many observable fields to watch, and the
   * implementation passes 0 because nothing is bound.
   */
  protected ActivityAboutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout buttonPersonalHelp, ConstraintLayout constraintLayout, StatusBarView statusBarView,
      TextView textAbout, TextView textCopyRight, Button textEula, Button textWebsite,
      Toolbar toolbar) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonPersonalHelp = buttonPersonalHelp;
    this.constraintLayout = constraintLayout;
    this.statusBarView = statusBarView;
    this.textAbout = textAbout;
    this.textCopyRight = textCopyRight;
    this.textEula = textEula;
    this.textWebsite = textWebsite;
    this.toolbar = toolbar;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a null root and attachToRoot false, this gives the same result as inflate(inflater).
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivityAboutBinding>inflateInternal(inflater, R.layout.activity_about, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root has no parent, so the caller must attach it, for example as an activity's
    // content view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ActivityAboutBinding>inflateInternal(inflater, R.layout.activity_about, null, false, component);
  }

  /**
   * The view must be the root of an already inflated activity_about layout.
   */
  public static ActivityAboutBinding bind(@NonNull View view) {
    // Wraps views that already exist, such as a layout set with setContentView by id, instead of
    // inflating a second copy.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAboutBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ActivityAboutBinding holds.
    return (ActivityAboutBinding)bind(component, view, R.layout.activity_about);
  }
}
