/*
 * Declares the icon, switch and two text views of list_entry_layout as final fields, each set once
 * by the constructor. Static factories inflate the layout or bind an existing tree. The short
 * inflate and bind overloads add DataBindingUtil's default component and forward to the deprecated
 * ones. Those call ViewDataBinding with the list_entry_layout id.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.switchbutton.SwitchButton;

/**
 * Base binding for list_entry_layout, one browser row of the web-protection setting. It holds
 * no bound variable.
 */
public abstract class ListEntryLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageIcon;

  /**
   * Typed as the app's SwitchButton, so the layout must declare that class for this row, or the
   * implementation's cast fails when the binding is built.
   */
  @NonNull
  public final SwitchButton switchOption;

  @NonNull
  public final TextView textDesc;

  @NonNull
  public final TextView textName;

  /**
   * textDesc and textName share the TextView type, so swapping them compiles yet wires the wrong
   * views. _localFieldCount goes to ViewDataBinding unchanged.
   */
  protected ListEntryLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageIcon, SwitchButton switchOption, TextView textDesc, TextView textName) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.imageIcon = imageIcon;
    this.switchOption = switchOption;
    this.textDesc = textDesc;
    this.textName = textName;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ListEntryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListEntryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ListEntryLayoutBinding>inflateInternal(inflater, R.layout.list_entry_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ListEntryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Resolves to the deprecated two-argument overload, which inflates with a null parent and
    // attaches nothing.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ListEntryLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ListEntryLayoutBinding>inflateInternal(inflater, R.layout.list_entry_layout, null, false, component);
  }

  /**
   * The view must be the root of an already inflated list_entry_layout layout.
   */
  public static ListEntryLayoutBinding bind(@NonNull View view) {
    // Forwards with the default component, so one-argument callers and the deprecated overload
    // share a single path.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListEntryLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ListEntryLayoutBinding holds.
    return (ListEntryLayoutBinding)bind(component, view, R.layout.list_entry_layout);
  }
}
