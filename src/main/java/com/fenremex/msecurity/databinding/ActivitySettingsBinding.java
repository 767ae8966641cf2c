/*
 * Holds final, typed references to the views of the activity_settings layout and provides the
 * static ways to obtain them. The inflate and bind overloads that take no component argument fill
 * in DataBindingUtil's default component. They forward to the deprecated overloads, which pass
 * R.layout.activity_settings to ViewDataBinding's inflateInternal or bind. Both routes end in
 * ActivitySettingsBindingImpl, which collects the views into an array and hands them to the
 * protected constructor. That constructor only stores the views, so the references never change
 * after construction.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.StatusBarView;
import com.fenremex.msecurity.common.switchbutton.SwitchButton;

/**
 * Base binding for activity_settings: two setting rows (mobile-data updates with its switch, and
 * the web-protection browser list). It holds no bound variable.
 */
public abstract class ActivitySettingsBinding extends ViewDataBinding {
  /**
   * The layout's root view, which the implementation fills from bindings[0]. Two other fields
   * share its ConstraintLayout type.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextView settingDescMobileData;

  @NonNull
  public final TextView settingDescWebProtection;

  @NonNull
  public final ConstraintLayout settingMobileData;

  @NonNull
  public final TextView settingTextMobileData;

  @NonNull
  public final TextView settingTextWebProtection;

  @NonNull
  public final ConstraintLayout settingWebProtectionBrowser;

  @NonNull
  public final StatusBarView statusBarView;

  /**
   * The view at switch_settings_mobile_data must be this SwitchButton class or a subclass, or the
   * implementation's cast of bindings[6] fails.
   */
  @NonNull
  public final SwitchButton switchSettingsMobileData;

  @NonNull
  public final Toolbar toolbar;

  /**
   * _localFieldCount tells ViewDataBinding how many observable fields to watch, and the
   * implementation passes 0 because nothing is bound.
   */
  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constraintLayout, TextView settingDescMobileData,
      TextView settingDescWebProtection, ConstraintLayout settingMobileData,
      TextView settingTextMobileData, TextView settingTextWebProtection,
      ConstraintLayout settingWebProtectionBrowser, StatusBarView statusBarView,
      SwitchButton switchSettingsMobileData, Toolbar toolbar) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.constraintLayout = constraintLayout;
    this.settingDescMobileData = settingDescMobileData;
    this.settingDescWebProtection = settingDescWebProtection;
    this.settingMobileData = settingMobileData;
    this.settingTextMobileData = settingTextMobileData;
    this.settingTextWebProtection = settingTextWebProtection;
    this.settingWebProtectionBrowser = settingWebProtectionBrowser;
    this.statusBarView = statusBarView;
    this.switchSettingsMobileData = switchSettingsMobileData;
    this.toolbar = toolbar;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a null root and attachToRoot false, this gives the same result as inflate(inflater).
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned root has no parent, so the caller must attach it, for example as an activity's
    // content view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, null, false, component);
  }

  /**
   * The view must be the root of an already inflated activity_settings layout.
   */
  public static ActivitySettingsBinding bind(@NonNull View view) {
    // Wraps views that already exist, such as a layout set with setContentView by id, instead of
    // inflating a second copy.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ActivitySettingsBinding holds.
    return (ActivitySettingsBinding)bind(component, view, R.layout.activity_settings);
  }
}
