/*
 * Holds the views of one log entry row and offers factories that inflate R.layout.adapter_item_log
 * or bind an existing view of it. Each factory delegates to ViewDataBinding, which builds the
 * concrete subclass and passes the mapped views to the protected constructor. The binding declares
 * no data variable and exposes only public final view fields.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

public abstract class AdapterItemLogBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textLogMessage;

  @NonNull
  public final TextView textLogProblems;

  @NonNull
  public final TextView textLogType;

  /**
   * Four TextView arguments share a type, so their position alone keeps textDate, textLogMessage,
   * textLogProblems and textLogType apart. A subclass must pass them in this order.
   */
  protected AdapterItemLogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout relativeLayout, TextView textDate, TextView textLogMessage,
      TextView textLogProblems, TextView textLogType) {
    // The base class stores the component, the root and the observable field count first.
    super(_bindingComponent, _root, _localFieldCount);
    this.relativeLayout = relativeLayout;
    this.textDate = textDate;
    this.textLogMessage = textLogMessage;
    this.textLogProblems = textLogProblems;
    this.textLogType = textLogType;
  }

  @NonNull
  public static AdapterItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component from DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated row is also added to root.
    return ViewDataBinding.<AdapterItemLogBinding>inflateInternal(inflater, R.layout.adapter_item_log, root, attachToRoot, component);
  }

  @NonNull
  public static AdapterItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is inflated without a parent, so it gets no layout parameters from a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AdapterItemLogBinding>inflateInternal(inflater, R.layout.adapter_item_log, null, false, component);
  }

  public static AdapterItemLogBinding bind(@NonNull View view) {
    // view must be the root of an adapter_item_log layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterItemLogBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the lookup is keyed by R.layout.adapter_item_log.
    return (AdapterItemLogBinding)bind(component, view, R.layout.adapter_item_log);
  }
}
