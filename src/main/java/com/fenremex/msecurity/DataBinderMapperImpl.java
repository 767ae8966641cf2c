/*
 * Connects Android layout resources to their data binding classes and translates between layout
 * resource ids, view tag strings and bindable property ids. getDataBinder first turns a layout
 * resource id into a small local constant through INTERNAL_LAYOUT_ID_LOOKUP, then checks the root
 * view's tag against the exact tag string expected for that layout before constructing the
 * matching binding. getLayoutId runs the other way, from a tag string to a resource id, through
 * InnerLayoutIdLookup. convertBrIdToString names the ids declared in BR, and collectDependencies
 * adds the data binding library's base adapters mapper. The tag strings in getDataBinder and in
 * InnerLayoutIdLookup must agree, or a layout resolved by tag could not be bound.
 */
package com.fenremex.msecurity;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenremex.msecurity.databinding.ActivityAboutBindingImpl;
import com.fenremex.msecurity.databinding.ActivityMainBindingImpl;
import com.fenremex.msecurity.databinding.ActivityPremiumBindingImpl;
import com.fenremex.msecurity.databinding.ActivitySettingsBindingImpl;
import com.fenremex.msecurity.databinding.ActivitySplash2BindingImpl;
import com.fenremex.msecurity.databinding.ActivitySplashBindingImpl;
import com.fenremex.msecurity.databinding.ActivityThreatListBindingImpl;
import com.fenremex.msecurity.databinding.ActivityWhiteListBindingImpl;
import com.fenremex.msecurity.databinding.AdapterItemLogBindingImpl;
import com.fenremex.msecurity.databinding.AdapterItemLogDateBindingImpl;
import com.fenremex.msecurity.databinding.AdapterSkuListBindingImpl;
import com.fenremex.msecurity.databinding.AdapterThreatInfoBindingImpl;
import com.fenremex.msecurity.databinding.AdapterWhiteListBindingImpl;
import com.fenremex.msecurity.databinding.DialogFeedbackBindingImpl;
import com.fenremex.msecurity.databinding.DialogFolderChooserBindingImpl;
import com.fenremex.msecurity.databinding.DialogLicenseBottomSheetBindingImpl;
import com.fenremex.msecurity.databinding.DialogPurchaseBindingImpl;
import com.fenremex.msecurity.databinding.DialogRateBindingImpl;
import com.fenremex.msecurity.databinding.FragmentHomeBindingImpl;
import com.fenremex.msecurity.databinding.FragmentInfoBindingImpl;
import com.fenremex.msecurity.databinding.FragmentInfoBindingV23Impl;
import com.fenremex.msecurity.databinding.FragmentLogBindingImpl;
import com.fenremex.msecurity.databinding.ItemPremiumBindingImpl;
import com.fenremex.msecurity.databinding.ListEntryLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every lookup here is read-only after static initialization, so one instance holds no
 * per-instance state.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is
   * kept to mean "not a layout handled here".
   */
  private static final int LAYOUT_ACTIVITYABOUT = 1;

  private static final int LAYOUT_ACTIVITYMAIN = 2;

  private static final int LAYOUT_ACTIVITYPREMIUM = 3;

  private static final int LAYOUT_ACTIVITYSETTINGS = 4;

  private static final int LAYOUT_ACTIVITYSPLASH = 5;

  private static final int LAYOUT_ACTIVITYSPLASH2 = 6;

  private static final int LAYOUT_ACTIVITYTHREATLIST = 7;

  private static final int LAYOUT_ACTIVITYWHITELIST = 8;

  private static final int LAYOUT_ADAPTERITEMLOG = 9;

  private static final int LAYOUT_ADAPTERITEMLOGDATE = 10;

  private static final int LAYOUT_ADAPTERSKULIST = 11;

  private static final int LAYOUT_ADAPTERTHREATINFO = 12;

  private static final int LAYOUT_ADAPTERWHITELIST = 13;

  private static final int LAYOUT_DIALOGFEEDBACK = 14;

  private static final int LAYOUT_DIALOGFOLDERCHOOSER = 15;

  private static final int LAYOUT_DIALOGLICENSEBOTTOMSHEET = 16;

  private static final int LAYOUT_DIALOGPURCHASE = 17;

  private static final int LAYOUT_DIALOGRATE = 18;

  private static final int LAYOUT_FRAGMENTHOME = 19;

  private static final int LAYOUT_FRAGMENTINFO = 20;

  private static final int LAYOUT_FRAGMENTLOG = 21;

  private static final int LAYOUT_ITEMPREMIUM = 22;

  private static final int LAYOUT_LISTENTRYLAYOUT = 23;

  /**
   * Keys are R.layout resource ids and values are the local constants above; its capacity of 23
   * matches the 23 entries added below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(23);

  static {
    // Each put pairs a layout resource with its local constant; a layout missing from this block
    // makes getDataBinder return null for it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_about, LAYOUT_ACTIVITYABOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_premium, LAYOUT_ACTIVITYPREMIUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_splash_2, LAYOUT_ACTIVITYSPLASH2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_threat_list, LAYOUT_ACTIVITYTHREATLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.activity_white_list, LAYOUT_ACTIVITYWHITELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.adapter_item_log, LAYOUT_ADAPTERITEMLOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.adapter_item_log_date, LAYOUT_ADAPTERITEMLOGDATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.adapter_sku_list, LAYOUT_ADAPTERSKULIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.adapter_threat_info, LAYOUT_ADAPTERTHREATINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.adapter_white_list, LAYOUT_ADAPTERWHITELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.dialog_feedback, LAYOUT_DIALOGFEEDBACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.dialog_folder_chooser, LAYOUT_DIALOGFOLDERCHOOSER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.dialog_license_bottom_sheet, LAYOUT_DIALOGLICENSEBOTTOMSHEET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.dialog_purchase, LAYOUT_DIALOGPURCHASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.dialog_rate, LAYOUT_DIALOGRATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.fragment_info, LAYOUT_FRAGMENTINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.fragment_log, LAYOUT_FRAGMENTLOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.item_premium, LAYOUT_ITEMPREMIUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.fenremex.msecurity.R.layout.list_entry_layout, LAYOUT_LISTENTRYLAYOUT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown resource id comes back as 0, skips the whole block and ends in the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the layout id is known to be handled here, so views of other
      // layouts are never required to carry a tag.
      final Object tag = view.getTag();
      // A handled layout whose root view has no tag is an error and throws, rather than returning
      // null as an unknown layout does.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the exact tag string for its layout; for example activity_main
      // resolves to 2, and only the tag "layout/activity_main_0" yields an
      // ActivityMainBindingImpl, while any other tag throws.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYABOUT: {
          if ("layout/activity_about_0".equals(tag)) {
            return new ActivityAboutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPREMIUM: {
          if ("layout/activity_premium_0".equals(tag)) {
            return new ActivityPremiumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_premium is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGS: {
          if ("layout/activity_settings_0".equals(tag)) {
            return new ActivitySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSPLASH: {
          if ("layout/activity_splash_0".equals(tag)) {
            return new ActivitySplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSPLASH2: {
          if ("layout/activity_splash_2_0".equals(tag)) {
            return new ActivitySplash2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_splash_2 is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTHREATLIST: {
          if ("layout/activity_threat_list_0".equals(tag)) {
            return new ActivityThreatListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_threat_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWHITELIST: {
          if ("layout/activity_white_list_0".equals(tag)) {
            return new ActivityWhiteListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_white_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERITEMLOG: {
          if ("layout/adapter_item_log_0".equals(tag)) {
            return new AdapterItemLogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_item_log is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERITEMLOGDATE: {
          if ("layout/adapter_item_log_date_0".equals(tag)) {
            return new AdapterItemLogDateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_item_log_date is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERSKULIST: {
          if ("layout/adapter_sku_list_0".equals(tag)) {
            return new AdapterSkuListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_sku_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERTHREATINFO: {
          if ("layout/adapter_threat_info_0".equals(tag)) {
            return new AdapterThreatInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_threat_info is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERWHITELIST: {
          if ("layout/adapter_white_list_0".equals(tag)) {
            return new AdapterWhiteListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for adapter_white_list is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGFEEDBACK: {
          if ("layout/dialog_feedback_0".equals(tag)) {
            return new DialogFeedbackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_feedback is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGFOLDERCHOOSER: {
          if ("layout/dialog_folder_chooser_0".equals(tag)) {
            return new DialogFolderChooserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_folder_chooser is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLICENSEBOTTOMSHEET: {
          if ("layout/dialog_license_bottom_sheet_0".equals(tag)) {
            return new DialogLicenseBottomSheetBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_license_bottom_sheet is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPURCHASE: {
          if ("layout/dialog_purchase_0".equals(tag)) {
            return new DialogPurchaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_purchase is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGRATE: {
          if ("layout/dialog_rate_0".equals(tag)) {
            return new DialogRateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_rate is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOME: {
          if ("layout/fragment_home_0".equals(tag)) {
            return new FragmentHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        // fragment_info is the one layout with two accepted tags, each building a different
        // binding class.
        case  LAYOUT_FRAGMENTINFO: {
          if ("layout/fragment_info_0".equals(tag)) {
            return new FragmentInfoBindingImpl(component, view);
          }
          // The "layout-v23" tag selects FragmentInfoBindingV23Impl; it is tested only after the
          // plain "layout" tag has failed to match.
          if ("layout-v23/fragment_info_0".equals(tag)) {
            return new FragmentInfoBindingV23Impl(component, view);
          }
          // Reached only when the tag matches neither fragment_info variant.
          throw new IllegalArgumentException("The tag for fragment_info is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTLOG: {
          if ("layout/fragment_log_0".equals(tag)) {
            return new FragmentLogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_log is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPREMIUM: {
          if ("layout/item_premium_0".equals(tag)) {
            return new ItemPremiumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_premium is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTENTRYLAYOUT: {
          if ("layout/list_entry_layout_0".equals(tag)) {
            return new ListEntryLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_entry_layout is invalid. Received: " + tag);
        }
      }
    }
    // Only unknown resource ids reach this return, since every case above either returns a binding
    // or throws.
    return null;
  }

  /**
   * The multi-view variant never builds a binding: it returns null for a null or empty array or an
   * unknown layout, and for a known layout it only checks the tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Guards the views[0] access below against a null or zero-length array.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same resource-id lookup as the single-view variant, with 0 again meaning the layout is not
    // handled here.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is examined; the other views in the array are not read.
      final Object tag = views[0].getTag();
      // As in the single-view variant, a handled layout with an untagged first view throws instead
      // of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Returns 0 for a null tag or one not listed in InnerLayoutIdLookup; for example
   * "layout-v23/fragment_info_0" returns R.layout.fragment_info.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // get yields a boxed Integer, or null when the tag is absent, which is why null is checked
    // before unboxing.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the property name for ids 0 to 2 and null for any other id, since SparseArray.get
   * returns null for a missing key.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a fresh list on each call holding a single new instance of the library's base adapters
   * mapper.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the one mapper added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holds the id-to-name table in a nested class so the table is built only when sKeys is first
   * read, on the first convertBrIdToString call.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 3 matches the three BR ids.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      // Keys and names must match the constants in BR; an id added there but not here makes
      // convertBrIdToString return null for it.
      sKeys.put(0, "_all");
      sKeys.put(1, "item");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * Tag-to-resource-id table, also built only on first use of sKeys; it holds 24 entries for 23
   * layouts because fragment_info has two tags.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(24);

    static {
      // Tag strings use the form "layout/<name>_0", the same strings getDataBinder compares
      // against.
      sKeys.put("layout/activity_about_0", com.fenremex.msecurity.R.layout.activity_about);
      sKeys.put("layout/activity_main_0", com.fenremex.msecurity.R.layout.activity_main);
      sKeys.put("layout/activity_premium_0", com.fenremex.msecurity.R.layout.activity_premium);
      sKeys.put("layout/activity_settings_0", com.fenremex.msecurity.R.layout.activity_settings);
      sKeys.put("layout/activity_splash_0", com.fenremex.msecurity.R.layout.activity_splash);
      sKeys.put("layout/activity_splash_2_0", com.fenremex.msecurity.R.layout.activity_splash_2);
      sKeys.put("layout/activity_threat_list_0", com.fenremex.msecurity.R.layout.activity_threat_list);
      sKeys.put("layout/activity_white_list_0", com.fenremex.msecurity.R.layout.activity_white_list);
      sKeys.put("layout/adapter_item_log_0", com.fenremex.msecurity.R.layout.adapter_item_log);
      sKeys.put("layout/adapter_item_log_date_0", com.fenremex.msecurity.R.layout.adapter_item_log_date);
      sKeys.put("layout/adapter_sku_list_0", com.fenremex.msecurity.R.layout.adapter_sku_list);
      sKeys.put("layout/adapter_threat_info_0", com.fenremex.msecurity.R.layout.adapter_threat_info);
      sKeys.put("layout/adapter_white_list_0", com.fenremex.msecurity.R.layout.adapter_white_list);
      sKeys.put("layout/dialog_feedback_0", com.fenremex.msecurity.R.layout.dialog_feedback);
      sKeys.put("layout/dialog_folder_chooser_0", com.fenremex.msecurity.R.layout.dialog_folder_chooser);
      sKeys.put("layout/dialog_license_bottom_sheet_0", com.fenremex.msecurity.R.layout.dialog_license_bottom_sheet);
      sKeys.put("layout/dialog_purchase_0", com.fenremex.msecurity.R.layout.dialog_purchase);
      sKeys.put("layout/dialog_rate_0", com.fenremex.msecurity.R.layout.dialog_rate);
      sKeys.put("layout/fragment_home_0", com.fenremex.msecurity.R.layout.fragment_home);
      sKeys.put("layout/fragment_info_0", com.fenremex.msecurity.R.layout.fragment_info);
      // Both fragment_info tags map to the same resource id, so getLayoutId cannot tell the two
      // variants apart.
      sKeys.put("layout-v23/fragment_info_0", com.fenremex.msecurity.R.layout.fragment_info);
      sKeys.put("layout/fragment_log_0", com.fenremex.msecurity.R.layout.fragment_log);
      sKeys.put("layout/item_premium_0", com.fenremex.msecurity.R.layout.item_premium);
      sKeys.put("layout/list_entry_layout_0", com.fenremex.msecurity.R.layout.list_entry_layout);
    }
  }
}
