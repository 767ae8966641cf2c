/*
 * Declares the two text views of item_premium as final fields, each filled once by the
 * constructor. Static factories either inflate the layout or bind an existing view. The
 * three-argument and one-argument inflate overloads, and the one-argument bind, pass
 * DataBindingUtil's default component to the deprecated overloads. Those in turn call
 * ViewDataBinding with the item_premium layout id.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

/**
 * Base binding for item_premium, one page of the premium feature pager. It holds no bound
 * variable.
 */
public abstract class ItemPremiumBinding extends ViewDataBinding {
  @NonNull
  public final TextView textPremiumContent;

  @NonNull
  public final TextView textPremiumHeader;

  /**
   * _localFieldCount is handed to ViewDataBinding unchanged, and the implementation passes 0.
   */
  protected ItemPremiumBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView textPremiumContent, TextView textPremiumHeader) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    // Both parameters are TextViews, so swapping them would still compile but would put the
    // content view in the header field. The order must match the implementation's call.
    this.textPremiumContent = textPremiumContent;
    this.textPremiumHeader = textPremiumHeader;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ItemPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ItemPremiumBinding>inflateInternal(inflater, R.layout.item_premium, root, attachToRoot, component);
  }

  @NonNull
  public static ItemPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    // Resolves to the deprecated two-argument overload, which inflates with a null parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ItemPremiumBinding>inflateInternal(inflater, R.layout.item_premium, null, false, component);
  }

  /**
   * The view must be the root of an already inflated item_premium layout.
   */
  public static ItemPremiumBinding bind(@NonNull View view) {
    // Resolves to the deprecated overload with the default component, so every bind call ends on
    // the same path.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemPremiumBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ItemPremiumBinding holds.
    return (ItemPremiumBinding)bind(component, view, R.layout.item_premium);
  }
}
