/*
 * Exposes the three views of a log date row: the root ConstraintLayout, a View and a TextView. The
 * static factories inflate R.layout.adapter_item_log_date or bind an existing view of it through
 * ViewDataBinding, which creates the subclass that fills these fields. No data variable is
 * declared.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

public abstract class AdapterItemLogDateBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout dateSeparator;

  @NonNull
  public final View lineSeperatorLeft;

  @NonNull
  public final TextView textLogDate;

  /**
   * dateSeparator is the root view, and the other two are children mapped by the subclass. The
   * arguments are positional.
   */
  protected AdapterItemLogDateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout dateSeparator, View lineSeperatorLeft, TextView textLogDate) {
    // The component, root and observable field count reach the base class before the fields are
    // set.
    super(_bindingComponent, _root, _localFieldCount);
    this.dateSeparator = dateSeparator;
    this.lineSeperatorLeft = lineSeperatorLeft;
    this.textLogDate = textLogDate;
  }

  @NonNull
  public static AdapterItemLogDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterItemLogDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated row is added to root.
    return ViewDataBinding.<AdapterItemLogDateBinding>inflateInternal(inflater, R.layout.adapter_item_log_date, root, attachToRoot, component);
  }

  @NonNull
  public static AdapterItemLogDateBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is inflated with no parent view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterItemLogDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AdapterItemLogDateBinding>inflateInternal(inflater, R.layout.adapter_item_log_date, null, false, component);
  }

  public static AdapterItemLogDateBinding bind(@NonNull View view) {
    // view must be inflated from R.layout.adapter_item_log_date.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterItemLogDateBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the lookup is keyed by this layout id.
    return (AdapterItemLogDateBinding)bind(component, view, R.layout.adapter_item_log_date);
  }
}
