/*
 * Declares the views of one purchasable-item row and a SkuDetails item from the Google Play
 * Billing library, plus factories that inflate R.layout.adapter_sku_list or bind an existing view
 * of it. The factories go through ViewDataBinding, which creates the concrete subclass and passes
 * the mapped views to the protected constructor. The item is supplied later through setItem, which
 * the subclass must implement.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.android.billingclient.api.SkuDetails;
import com.fenremex.msecurity.R;

public abstract class AdapterSkuListBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvFreePeriod;

  @NonNull
  public final TextView tvPeriod;

  @NonNull
  public final TextView tvPrice;

  /**
   * Set by the subclass's setItem and returned by getItem. It is null until an item is given.
   */
  @Bindable
  protected SkuDetails mItem;

  /**
   * The four TextView arguments share a type, so only their position separates the description,
   * free period, period and price views.
   */
  protected AdapterSkuListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constraintLayout, TextView tvDescription, TextView tvFreePeriod,
      TextView tvPeriod, TextView tvPrice) {
    super(_bindingComponent, _root, _localFieldCount);
    this.constraintLayout = constraintLayout;
    this.tvDescription = tvDescription;
    this.tvFreePeriod = tvFreePeriod;
    this.tvPeriod = tvPeriod;
    this.tvPrice = tvPrice;
  }

  /**
   * The subclass decides how a new item reaches the text views.
   */
  public abstract void setItem(@Nullable SkuDetails item);

  @Nullable
  public SkuDetails getItem() {
    // Returns the last value passed to setItem, or null.
    return mItem;
  }

  @NonNull
  public static AdapterSkuListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterSkuListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated row is also added to root.
    return ViewDataBinding.<AdapterSkuListBinding>inflateInternal(inflater, R.layout.adapter_sku_list, root, attachToRoot, component);
  }

  @NonNull
  public static AdapterSkuListBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is inflated without a parent, so it gets no container layout parameters.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AdapterSkuListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<AdapterSkuListBinding>inflateInternal(inflater, R.layout.adapter_sku_list, null, false, component);
  }

  public static AdapterSkuListBinding bind(@NonNull View view) {
    // view must be the root of an adapter_sku_list layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AdapterSkuListBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the lookup is keyed by R.layout.adapter_sku_list.
    return (AdapterSkuListBinding)bind(component, view, R.layout.adapter_sku_list);
  }
}
