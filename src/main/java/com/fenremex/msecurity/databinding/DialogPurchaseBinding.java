/*
 * Supplies the inflate and bind entry points for the dialog_purchase layout, and adds no fields of
 * its own to ViewDataBinding. The overloads without a component fetch DataBindingUtil's default
 * component and forward to the overloads that take one. Those pass R.layout.dialog_purchase to
 * ViewDataBinding, which constructs the matching implementation class through the protected
 * constructor.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;

/**
 * Base binding for dialog_purchase. The mapper still knows this layout, but no screen uses it;
 * it exposes no views and holds no bound variable.
 */
public abstract class DialogPurchaseBinding extends ViewDataBinding {
  /**
   * Takes only the base arguments, and the implementation passes 0 as the local field count.
   */
  protected DialogPurchaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static DialogPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When no default component was ever set, the forwarded component is null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<DialogPurchaseBinding>inflateInternal(inflater, R.layout.dialog_purchase, root, attachToRoot, component);
  }

  @NonNull
  public static DialogPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false) with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<DialogPurchaseBinding>inflateInternal(inflater, R.layout.dialog_purchase, null, false, component);
  }

  /**
   * The view must be the root of an already inflated dialog_purchase layout.
   */
  public static DialogPurchaseBinding bind(@NonNull View view) {
    // Forwards with the default component, and the two-argument overload does the lookup by layout
    // id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogPurchaseBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to DialogPurchaseBinding holds.
    return (DialogPurchaseBinding)bind(component, view, R.layout.dialog_purchase);
  }
}
