/*
 * Holds final, typed references to the views of the activity_main layout and provides the static
 * ways to obtain them. The inflate and bind overloads that take no component argument supply
 * DataBindingUtil's default component. They forward to the deprecated overloads, which pass
 * R.layout.activity_main to ViewDataBinding's inflateInternal or bind. Both routes end in
 * ActivityMainBindingImpl, which gathers the views into an array and calls the protected
 * constructor. That constructor only stores the views, so the references never change after
 * construction.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.BottomNavViewIndicator;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.navigation.NavigationView;

/**
 * Base binding for activity_main: the drawer, the fragment container, the bottom navigation and
 * the drawer's navigation view with its footer. It holds no bound variable.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavViewIndicator bottomNavView;

  @NonNull
  public final Button buttonEnterLicenceKey;

  @NonNull
  public final Button buttonTryPremium;

  /**
   * This type comes from the material library's internal package. The view at
   * drawer_content_container must be this class or a subclass, or the implementation's cast fails.
   */
  @NonNull
  public final ScrimInsetsFrameLayout drawerContentContainer;

  /**
   * The layout's root, which the implementation fills from bindings[0].
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout linearNavView;

  @NonNull
  public final LinearLayout navFooter;

  @NonNull
  public final NavigationView navView;

  /**
   * _localFieldCount tells ViewDataBinding how many observable fields to watch, and the
   * implementation passes 0 because nothing is bound.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BottomNavViewIndicator bottomNavView, Button buttonEnterLicenceKey, Button buttonTryPremium,
      ScrimInsetsFrameLayout drawerContentContainer, DrawerLayout drawerLayout,
      FrameLayout fragmentContainer, LinearLayout linearNavView, LinearLayout navFooter,
      NavigationView navView) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomNavView = bottomNavView;
    this.buttonEnterLicenceKey = buttonEnterLicenceKey;
    this.buttonTryPremium = buttonTryPremium;
    this.drawerContentContainer = drawerContentContainer;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.linearNavView = linearNavView;
    this.navFooter = navFooter;
    this.navView = navView;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a null root and attachToRoot false, this gives the same result as inflate(inflater).
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The returned drawer has no parent, so the caller must attach it, for example as an
    // activity's content view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  /**
   * The view must be the root of an already inflated activity_main layout.
   */
  public static ActivityMainBinding bind(@NonNull View view) {
    // Wraps views that already exist, such as a layout set with setContentView by id, instead of
    // inflating a second copy.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to ActivityMainBinding holds.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
