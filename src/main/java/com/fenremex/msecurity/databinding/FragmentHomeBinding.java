/*
 * Holds a final reference to every view with an id in fragment_home, plus a bindable
 * HomeViewModel, and builds bindings through static factories. The implementation class maps the
 * inflated tree and passes each view to the protected constructor, which stores each one once. The
 * inflate overloads create the tree from R.layout.fragment_home, and bind attaches to a tree that
 * already exists. The short overloads add DataBindingUtil's default component and forward to the
 * deprecated ones. The view model is written by the implementation's setViewModel and read back
 * through getViewModel.
 */
package com.fenremex.msecurity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.gridlayout.widget.GridLayout;

import com.fenremex.msecurity.R;
import com.fenremex.msecurity.common.StatusBarView;
import com.fenremex.msecurity.common.progressindicatorscan.ProgressIndicatorScan;
import com.fenremex.msecurity.common.spinnerscan.SpinnerScan;
import com.fenremex.msecurity.common.switchbutton.SwitchButton;
import com.fenremex.msecurity.ui.fragment.home.HomeViewModel;

/**
 * Base binding for fragment_home. It exposes each view with an id as a final field and leaves
 * setViewModel to the implementation class.
 *
 * The view with id frame_left_box (slot 14 of FragmentHomeBindingImpl) is the FrameLayout line
 * that HomeFragment recolours as its divider, so its field is named divider. In alphabetical
 * order that name falls at the same place, between constraintScanButton and frameMiddleBox.
 */
public abstract class FragmentHomeBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout belowLayout;

  @NonNull
  public final Button buttonAction;

  @NonNull
  public final Button buttonGridAntiKeyloggerUpgrade;

  @NonNull
  public final Button buttonGridRealtimeProtectionUpgrade;

  @NonNull
  public final Button buttonGridWhitelist;

  /**
   * Typed ImageView rather than Button, so only View and ImageView methods are available on it.
   */
  @NonNull
  public final ImageView buttonStopScan;

  @NonNull
  public final ConstraintLayout constraintScanButton;

  @NonNull
  public final FrameLayout divider;

  @NonNull
  public final FrameLayout frameMiddleBox;

  /**
   * The four gridFeature cells are separate fields. No array groups them, so code that handles
   * every cell must name each field.
   */
  @NonNull
  public final RelativeLayout gridFeature1;

  @NonNull
  public final RelativeLayout gridFeature2;

  @NonNull
  public final RelativeLayout gridFeature3;

  @NonNull
  public final RelativeLayout gridFeature4;

  /**
   * This is the androidx.gridlayout GridLayout, not android.widget.GridLayout. The layout must use
   * the same class, or the implementation's cast fails when the binding is built.
   */
  @NonNull
  public final GridLayout gridFeatures;

  /**
   * A ConstraintLayout Guideline, which positions other views but draws nothing itself.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView imageFeatureIcon;

  @NonNull
  public final ImageView imageScan;

  /**
   * The field type is the app's ProgressIndicatorScan, so the view in the layout must be that
   * class or a subclass for the implementation's cast to succeed.
   */
  @NonNull
  public final ProgressIndicatorScan imageScanOuterRing;

  @NonNull
  public final ConstraintLayout layoutFeature;

  @NonNull
  public final LinearLayout layoutFilesScanned;

  @NonNull
  public final LinearLayout layoutScanDuration;

  @NonNull
  public final RelativeLayout layoutScanInfo;

  @NonNull
  public final LinearLayout layoutScanInfoDown;

  @NonNull
  public final LinearLayout layoutScanInfoUp;

  @NonNull
  public final FrameLayout layoutScanText;

  @NonNull
  public final LinearLayout layoutStartTime;

  @NonNull
  public final RelativeLayout layoutThreatsFound;

  @NonNull
  public final LinearLayout linearInfo;

  @NonNull
  public final LinearLayout linearScan;

  @NonNull
  public final LinearLayout linearScanResultInfo;

  /**
   * parentLayout is one of several ConstraintLayout fields, along with belowLayout, upperLayout,
   * relativeBoxes and others. Its type alone therefore does not identify it in the argument list.
   */
  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final ConstraintLayout relativeBoxes;

  /**
   * Like imageScanOuterRing, this field uses an app view class. Renaming or moving SpinnerScan
   * means updating this field, the constructor parameter and the layout together.
   */
  @NonNull
  public final SpinnerScan spinnerScan;

  @NonNull
  public final StatusBarView statusBarView;

  /**
   * The three SwitchButton fields share a type and sit next to each other alphabetically. A swap
   * in the implementation's argument list would still compile and would wire the wrong switch.
   */
  @NonNull
  public final SwitchButton switchAntiKeylogger;

  @NonNull
  public final SwitchButton switchRealtimeProtection;

  @NonNull
  public final SwitchButton switchWebProtection;

  @NonNull
  public final TextView textAntiKeylogger;

  @NonNull
  public final TextView textFeatureDesc;

  @NonNull
  public final TextView textFeatureTitle;

  @NonNull
  public final TextView textFilesScannedLeft;

  @NonNull
  public final TextView textFilesScannedRight;

  @NonNull
  public final TextView textRealtimeProtection;

  @NonNull
  public final TextView textRecommended;

  @NonNull
  public final TextView textScan;

  @NonNull
  public final TextView textScanDurationLeft;

  @NonNull
  public final TextView textScanDurationRight;

  @NonNull
  public final TextView textScanInfoDownLeft;

  @NonNull
  public final TextView textScanInfoDownRight;

  @NonNull
  public final TextView textScanInfoUpLeft;

  @NonNull
  public final TextView textScanInfoUpRight;

  @NonNull
  public final TextView textScanLeft;

  @NonNull
  public final TextView textStartTimeLeft;

  @NonNull
  public final TextView textStartTimeRight;

  @NonNull
  public final TextView textThreatsFoundLeft;

  @NonNull
  public final TextView textThreatsFoundRight;

  @NonNull
  public final TextView textWebProtection;

  @NonNull
  public final TextView textWhitelist;

  /**
   * This is the AppCompat Toolbar from androidx, not android.widget.Toolbar.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ConstraintLayout upperLayout;

  /**
   * Bindable so the view model is a binding variable; the implementation receives it under id 2
   * in setVariable. No expression in the layout reads it.
   */
  @Bindable
  protected HomeViewModel mViewModel;

  /**
   * _localFieldCount goes to ViewDataBinding unchanged and is the number of observable slots the
   * implementation tracks. _bindingComponent is typed Object here and is passed on as given.
   */
  protected FragmentHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout belowLayout, Button buttonAction, Button buttonGridAntiKeyloggerUpgrade,
      Button buttonGridRealtimeProtectionUpgrade, Button buttonGridWhitelist,
      ImageView buttonStopScan, ConstraintLayout constraintScanButton, FrameLayout divider,
      FrameLayout frameMiddleBox, RelativeLayout gridFeature1, RelativeLayout gridFeature2,
      RelativeLayout gridFeature3, RelativeLayout gridFeature4, GridLayout gridFeatures,
      Guideline guideline, ImageView imageFeatureIcon, ImageView imageScan,
      ProgressIndicatorScan imageScanOuterRing, ConstraintLayout layoutFeature,
      LinearLayout layoutFilesScanned, LinearLayout layoutScanDuration,
      RelativeLayout layoutScanInfo, LinearLayout layoutScanInfoDown, LinearLayout layoutScanInfoUp,
      FrameLayout layoutScanText, LinearLayout layoutStartTime, RelativeLayout layoutThreatsFound,
      LinearLayout linearInfo, LinearLayout linearScan, LinearLayout linearScanResultInfo,
      ConstraintLayout parentLayout, ConstraintLayout relativeBoxes, SpinnerScan spinnerScan,
      StatusBarView statusBarView, SwitchButton switchAntiKeylogger,
      SwitchButton switchRealtimeProtection, SwitchButton switchWebProtection,
      TextView textAntiKeylogger, TextView textFeatureDesc, TextView textFeatureTitle,
      TextView textFilesScannedLeft, TextView textFilesScannedRight, TextView textRealtimeProtection,
      TextView textRecommended, TextView textScan, TextView textScanDurationLeft,
      TextView textScanDurationRight, TextView textScanInfoDownLeft, TextView textScanInfoDownRight,
      TextView textScanInfoUpLeft, TextView textScanInfoUpRight, TextView textScanLeft,
      TextView textStartTimeLeft, TextView textStartTimeRight, TextView textThreatsFoundLeft,
      TextView textThreatsFoundRight, TextView textWebProtection, TextView textWhitelist,
      Toolbar toolbar, ConstraintLayout upperLayout) {
    // Parameters are in alphabetical order of the field names. The implementation passes its
    // bindings[n] slots in this order.
    super(_bindingComponent, _root, _localFieldCount);
    // Every field is final, so each must be assigned exactly once here. Adding a view to the
    // layout means adding a field, a parameter at its alphabetical place and an assignment, all in
    // step with the implementation's call.
    this.belowLayout = belowLayout;
    this.buttonAction = buttonAction;
    this.buttonGridAntiKeyloggerUpgrade = buttonGridAntiKeyloggerUpgrade;
    this.buttonGridRealtimeProtectionUpgrade = buttonGridRealtimeProtectionUpgrade;
    this.buttonGridWhitelist = buttonGridWhitelist;
    this.buttonStopScan = buttonStopScan;
    this.constraintScanButton = constraintScanButton;
    this.divider = divider;
    this.frameMiddleBox = frameMiddleBox;
    this.gridFeature1 = gridFeature1;
    this.gridFeature2 = gridFeature2;
    this.gridFeature3 = gridFeature3;
    this.gridFeature4 = gridFeature4;
    this.gridFeatures = gridFeatures;
    this.guideline = guideline;
    this.imageFeatureIcon = imageFeatureIcon;
    this.imageScan = imageScan;
    this.imageScanOuterRing = imageScanOuterRing;
    this.layoutFeature = layoutFeature;
    this.layoutFilesScanned = layoutFilesScanned;
    this.layoutScanDuration = layoutScanDuration;
    this.layoutScanInfo = layoutScanInfo;
    this.layoutScanInfoDown = layoutScanInfoDown;
    this.layoutScanInfoUp = layoutScanInfoUp;
    this.layoutScanText = layoutScanText;
    this.layoutStartTime = layoutStartTime;
    this.layoutThreatsFound = layoutThreatsFound;
    this.linearInfo = linearInfo;
    this.linearScan = linearScan;
    this.linearScanResultInfo = linearScanResultInfo;
    this.parentLayout = parentLayout;
    this.relativeBoxes = relativeBoxes;
    this.spinnerScan = spinnerScan;
    this.statusBarView = statusBarView;
    this.switchAntiKeylogger = switchAntiKeylogger;
    this.switchRealtimeProtection = switchRealtimeProtection;
    this.switchWebProtection = switchWebProtection;
    this.textAntiKeylogger = textAntiKeylogger;
    this.textFeatureDesc = textFeatureDesc;
    this.textFeatureTitle = textFeatureTitle;
    this.textFilesScannedLeft = textFilesScannedLeft;
    this.textFilesScannedRight = textFilesScannedRight;
    this.textRealtimeProtection = textRealtimeProtection;
    this.textRecommended = textRecommended;
    this.textScan = textScan;
    this.textScanDurationLeft = textScanDurationLeft;
    this.textScanDurationRight = textScanDurationRight;
    this.textScanInfoDownLeft = textScanInfoDownLeft;
    this.textScanInfoDownRight = textScanInfoDownRight;
    this.textScanInfoUpLeft = textScanInfoUpLeft;
    this.textScanInfoUpRight = textScanInfoUpRight;
    this.textScanLeft = textScanLeft;
    this.textStartTimeLeft = textStartTimeLeft;
    this.textStartTimeRight = textStartTimeRight;
    this.textThreatsFoundLeft = textThreatsFoundLeft;
    this.textThreatsFoundRight = textThreatsFoundRight;
    this.textWebProtection = textWebProtection;
    this.textWhitelist = textWhitelist;
    this.toolbar = toolbar;
    this.upperLayout = upperLayout;
  }

  /**
   * Declared abstract because storing the model and scheduling any rebind belong to the
   * implementation class.
   */
  public abstract void setViewModel(@Nullable HomeViewModel viewModel);

  @Nullable
  public HomeViewModel getViewModel() {
    // Returns null until setViewModel has run, and after that whatever was last stored.
    return mViewModel;
  }

  /**
   * Uses whatever default component was set on DataBindingUtil.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards to the four-argument overload, so both paths inflate the same layout id.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * inflateInternal inflates R.layout.fragment_home through DataBindingUtil and returns the
   * binding created for that layout, typed by the generic argument.
   */
  @NonNull
  @Deprecated
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated view to root. With false, root
    // only supplies layout parameters.
    return ViewDataBinding.<FragmentHomeBinding>inflateInternal(inflater, R.layout.fragment_home, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root element's layout_ attributes do not become LayoutParams
    // until the view is added somewhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Uses a null root with attachToRoot false, so the caller must add getRoot() to a parent itself.
   */
  @NonNull
  @Deprecated
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is not attached anywhere.
    return ViewDataBinding.<FragmentHomeBinding>inflateInternal(inflater, R.layout.fragment_home, null, false, component);
  }

  /**
   * The view must be the root of an already inflated fragment_home layout.
   */
  public static FragmentHomeBinding bind(@NonNull View view) {
    // Forwards with DataBindingUtil's default component, so one-argument callers and the
    // deprecated overload share a single path.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated like the other overloads that take an explicit component. The component is typed
   * Object and is passed through without a check here.
   */
  @Deprecated
  public static FragmentHomeBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding class, which is why the cast to FragmentHomeBinding holds.
    return (FragmentHomeBinding)bind(component, view, R.layout.fragment_home);
  }
}
