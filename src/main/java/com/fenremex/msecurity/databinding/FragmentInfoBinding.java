/*
 * Declares the info screen's binding type: final references to fifteen views plus a settable view
 * model, and static factories that produce an instance from a LayoutInflater or from an existing
 * view. Subclasses look the views up, pass them positionally into the protected constructor, and
 * supply setViewModel. Every inflate overload ends in inflateInternal with R.layout.fragment_info.
 * Both bind overloads go through ViewDataBinding.bind with that same layout id.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.ClickableViewPager;
import com.fenremex.msecurity.common.StatusBarView;
import com.fenremex.msecurity.ui.fragment.info.InfoViewModel;

public abstract class FragmentInfoBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonEnterLicenceKey;

  @NonNull
  public final Button buttonGoPremiumNow;

  @NonNull
  public final Button buttonManageSubscription;

  @NonNull
  public final ImageView imageSubscriber;

  @NonNull
  public final ConstraintLayout layoutPremiumInfo;

  @NonNull
  public final RelativeLayout relativeInfoFragment;

  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView textOr;

  @NonNull
  public final TextView textPremiumInfo;

  @NonNull
  public final TextView textPurchaseOptions;

  @NonNull
  public final TextView textSubscriptionInfo;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RelativeLayout tryPremiumLayout;

  @NonNull
  public final ClickableViewPager viewPager;

  @NonNull
  public final LinearLayout viewPagerCountDots;

  /**
   * Stays null until a subclass's setViewModel stores a value. getViewModel returns it unchanged.
   */
  @Bindable
  protected InfoViewModel mViewModel;

  /**
   * Assigns each view field exactly once, so the references never change after construction.
   * Callers pass the views by position, so swapping two Buttons or two TextViews would still
   * compile but would put views in the wrong fields.
   */
  protected FragmentInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button buttonEnterLicenceKey, Button buttonGoPremiumNow, Button buttonManageSubscription,
      ImageView imageSubscriber, ConstraintLayout layoutPremiumInfo,
      RelativeLayout relativeInfoFragment, StatusBarView statusBarView, TextView textOr,
      TextView textPremiumInfo, TextView textPurchaseOptions, TextView textSubscriptionInfo,
      Toolbar toolbar, RelativeLayout tryPremiumLayout, ClickableViewPager viewPager,
      LinearLayout viewPagerCountDots) {
    // The local field count tells the base class how many observable fields to track. Both
    // subclasses shown here pass 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonEnterLicenceKey = buttonEnterLicenceKey;
    this.buttonGoPremiumNow = buttonGoPremiumNow;
    this.buttonManageSubscription = buttonManageSubscription;
    this.imageSubscriber = imageSubscriber;
    this.layoutPremiumInfo = layoutPremiumInfo;
    this.relativeInfoFragment = relativeInfoFragment;
    this.statusBarView = statusBarView;
    this.textOr = textOr;
    this.textPremiumInfo = textPremiumInfo;
    this.textPurchaseOptions = textPurchaseOptions;
    this.textSubscriptionInfo = textSubscriptionInfo;
    this.toolbar = toolbar;
    this.tryPremiumLayout = tryPremiumLayout;
    this.viewPager = viewPager;
    this.viewPagerCountDots = viewPagerCountDots;
  }

  public abstract void setViewModel(@Nullable InfoViewModel viewModel);

  @Nullable
  public InfoViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Inflates fragment_info with the default component. root and attachToRoot keep their usual
   * LayoutInflater meaning.
   */
  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentInfoBinding>inflateInternal(inflater, R.layout.fragment_info, root, attachToRoot, component);
  }

  /**
   * Inflates with a null parent and attachToRoot false, using the default component.
   */
  @NonNull
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentInfoBinding>inflateInternal(inflater, R.layout.fragment_info, null, false, component);
  }

  /**
   * Wraps an already-inflated fragment_info root with the default component. The result is cast to
   * this type.
   */
  public static FragmentInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentInfoBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentInfoBinding)bind(component, view, R.layout.fragment_info);
  }
}
