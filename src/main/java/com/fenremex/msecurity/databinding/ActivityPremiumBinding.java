/*
 * Holds final, typed references to the twenty views of the activity_premium layout and provides
 * the static ways to obtain them. The inflate and bind overloads that take no component argument
 * fill in DataBindingUtil's default component. They forward to the deprecated overloads, which
 * pass R.layout.activity_premium to ViewDataBinding's inflateInternal or bind. Both routes end in
 * ActivityPremiumBindingImpl, which collects the views into an array and hands them to the
 * protected constructor. That constructor only stores the views, so each field keeps the same view
 * for the life of the binding.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.ClickableViewPager;
import com.fenremex.msecurity.common.StatusBarView;

/**
 * Base binding for activity_premium: the feature pager with its dots, the loading views and the
 * two plan boxes. It holds no bound variable.
 */
public abstract class ActivityPremiumBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout belowLayout;

  @NonNull
  public final FrameLayout buttonGoPremium;

  /**
   * The layout's root view, which the implementation fills from bindings[0].
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView loadingTextView;

  @NonNull
  public final RelativeLayout relativeOneYearLayout;

  @NonNull
  public final RelativeLayout relativePremiumLayoutInfoMonthly;

  /**
   * A view class from the app's common package. The layout must declare it at statusBarView, or
   * the implementation's cast fails.
   */
  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView textPremiumDateMonthly;

  @NonNull
  public final TextView textPremiumDateYearly;

  @NonNull
  public final TextView textPremiumInfoUpper;

  @NonNull
  public final TextView textPremiumPriceDateMonthly;

  @NonNull
  public final TextView textPremiumPriceDateYearly;

  @NonNull
  public final TextView textPremiumPriceMonthly;

  @NonNull
  public final TextView textPremiumPriceYearly;

  @NonNull
  public final TextView textPremiumUltimatePrice;

  @NonNull
  public final Toolbar toolbar;

  /**
   * The view at view_pager must be a ClickableViewPager or a subclass, because the implementation
   * casts bindings[3] to this type.
   */
  @NonNull
  public final ClickableViewPager viewPager;

  @NonNull
  public final LinearLayout viewPagerDots;

  /**
   * The parameter order does not follow the slot order. For example, textPremiumInfoUpper comes
   * from bindings[9] while the next parameter, textPremiumPriceDateMonthly, comes from
   * bindings[18]. _localFieldCount is 0 because nothing is bound.
   */
  protected ActivityPremiumBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout belowLayout, FrameLayout buttonGoPremium, ConstraintLayout constraintLayout,
      LinearLayout loadingLayout, ProgressBar loadingProgressBar, TextView loadingTextView,
      RelativeLayout relativeOneYearLayout, RelativeLayout relativePremiumLayoutInfoMonthly,
      StatusBarView statusBarView, TextView textPremiumDateMonthly, TextView textPremiumDateYearly,
      TextView textPremiumInfoUpper, TextView textPremiumPriceDateMonthly,
      TextView textPremiumPriceDateYearly, TextView textPremiumPriceMonthly,
      TextView textPremiumPriceYearly, TextView textPremiumUltimatePrice, Toolbar toolbar,
      ClickableViewPager viewPager, LinearLayout viewPagerDots) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.belowLayout = belowLayout;
    this.buttonGoPremium = buttonGoPremium;
    this.constraintLayout = constraintLayout;
    this.loadingLayout = loadingLayout;
    this.loadingProgressBar = loadingProgressBar;
    this.loadingTextView = loadingTextView;
    this.relativeOneYearLayout = relativeOneYearLayout;
    this.relativePremiumLayoutInfoMonthly = relativePremiumLayoutInfoMonthly;
    this.statusBarView = statusBarView;
    this.textPremiumDateMonthly = textPremiumDateMonthly;
    this.textPremiumDateYearly = textPremiumDateYearly;
    this.textPremiumInfoUpper = textPremiumInfoUpper;
    this.textPremiumPriceDateMonthly = textPremiumPriceDateMonthly;
    this.textPremiumPriceDateYearly = textPremiumPriceDateYearly;
    this.textPremiumPriceMonthly = textPremiumPriceMonthly;
    this.textPremiumPriceYearly = textPremiumPriceYearly;
    this.textPremiumUltimatePrice = textPremiumUltimatePrice;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
    this.viewPagerDots = viewPagerDots;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a null root and attachToRoot false, this gives the same result as inflate(inflater).
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivityPremiumBinding>inflateInternal(inflater, R.layout.activity_premium, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root has no parent, so the caller must attach it, for example as an activity's
    // content view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ActivityPremiumBinding>inflateInternal(inflater, R.layout.activity_premium, null, false, component);
  }

  /**
   * The view must be the root of an already inflated activity_premium layout.
   */
  public static ActivityPremiumBinding bind(@NonNull View view) {
    // Wraps views that already exist, such as a layout set with setContentView by id, instead of
    // inflating a second copy.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPremiumBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ActivityPremiumBinding holds.
    return (ActivityPremiumBinding)bind(component, view, R.layout.activity_premium);
  }
}
