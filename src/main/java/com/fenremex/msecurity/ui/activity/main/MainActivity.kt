/*
 * Runs the app's main screen: a navigation drawer with protection switches and a day/night switch,
 * a bottom bar that swaps three fragments, and the controls for premium and licence keys. onCreate
 * calls setViews first, which binds the drawer switches by menu position, attaches their listeners
 * and loads the home fragment. The theme is applied after that, followed by the rate dialog. The
 * theme choice is stored through Utils and read back by setTheme, which recolours the drawer, the
 * bars and the visible fragment. Licence state from LicenseUtils and the billing callbacks
 * switches between handleLicenseSuccess and unsetPremiumViews. Both of these re-run
 * handleSwitchNavViewListeners so the switches match the stored flags again.
 */
package com.fenremex.msecurity.ui.activity.main

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.Purchase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.internal.NavigationMenuView
import com.google.android.material.internal.ScrimInsetsFrameLayout
import com.google.android.material.navigation.NavigationView
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.BottomNavViewIndicator
import com.fenremex.msecurity.common.appthemehelper.util.NavigationViewUtil
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.common.switchdaynight.DayNightSwitch
import com.fenremex.msecurity.common.switchdaynight.DayNightSwitchAnimListener
import com.fenremex.msecurity.common.switchdaynight.DayNightSwitchListener
import com.fenremex.msecurity.databinding.ActivityMainBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.ui.activity.about.AboutActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.activity.whitelist.WhiteListEntryActivity
import com.fenremex.msecurity.ui.dialog.feedback.FeedbackDialog
import com.fenremex.msecurity.ui.dialog.feedback.FeedbackDialogListener
import com.fenremex.msecurity.ui.dialog.license.LicenseBottomSheetDialog
import com.fenremex.msecurity.ui.dialog.license.LicenseBottomSheetDialogListener
import com.fenremex.msecurity.ui.dialog.rate.RateDialog
import com.fenremex.msecurity.ui.dialog.rate.builder.RateBuilder
import com.fenremex.msecurity.ui.fragment.home.HomeFragment
import com.fenremex.msecurity.ui.fragment.info.InfoFragment
import com.fenremex.msecurity.ui.fragment.log.LogFragment
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils

import kotlin.math.sqrt

import org.koin.androidx.viewmodel.ext.android.viewModel

import zms.billing.BillingManager
import zms.billing.utils.LicenseUtils

/**
 * Implements both the licence bottom sheet listener and the BillingManager listener, so the dialog
 * and the billing manager created in onCreate both report back to this activity.
 */
class MainActivity : ProtectionActivity(), LicenseBottomSheetDialogListener,
        BillingManager.BillingUpdatesListener {

    private lateinit var navView: NavigationView
    /**
     * Created in onCreate. onDestroy removes runnableScanButton from it, but only when both are
     * non-null.
     */
    private var handlerScanButton: Handler? = null
    // Animation Handlers
    private  var handlerAnimateCheck: Handler? = Handler()
    private var runnableAnimateCheck: Runnable? = Runnable {}
    private var runnableScanButton: Runnable? = null
    /**
     * Set to false in onPause and true in onResume. setFragment clears the back stack only while
     * it is true. It starts as true, so the first setFragment call from onCreate also clears the
     * back stack.
     */
    var mIsResumed: Boolean = true
    /**
     * Used only on API 17 and 18. It lets the first drawer opening sync the theme switch once, and
     * is then cleared.
     */
    private var isInitial = true
    /**
     * Holds the stored theme at startup, read once in setThemeHandle(true). setTheme uses it to
     * choose the header divider colour.
     */
    private var wasInitDark = false
    private lateinit var billingManager: BillingManager
    private lateinit var drawerContentContainer: ScrimInsetsFrameLayout
    private lateinit var navHeader: View
    private lateinit var navFooter: View
    private lateinit var linearNavView: LinearLayout
    // Switches
    lateinit var switchWebProtection: SwitchButton
    /**
     * These switches live inside the action views of drawer menu items 0, 1 and 2 (web, real-time,
     * anti-keylogger). The menu order must stay in step with setViews.
     */
    lateinit var switchRealTimeProtection: SwitchButton
    lateinit var switchAntiKeyLogger: SwitchButton
    /**
     * Day/night switch in the drawer header. Its listener stores the choice and re-themes the
     * screen.
     */
    private lateinit var switchChangeTheme: DayNightSwitch
    // Drawer Layout
    lateinit var drawerLayout: DrawerLayout
    lateinit var bottomNavView: BottomNavViewIndicator
    lateinit var fragmentContainer: FrameLayout
    private val binding: ActivityMainBinding by binding(R.layout.activity_main)
    lateinit var buttonTryPremium: Button
    lateinit var buttonEnterLicenseKey: Button
    var onGoingCollapse: Boolean = false
    val viewModel: MainViewModel by viewModel()

    /**
     * setViews must run before setThemeHandle, because setTheme reads lateinit views such as
     * navView, navHeader and bottomNavView. Reading them before assignment throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingManager = BillingManager(this, this)
        setViews()
        setThemeHandle(true)
        handlerScanButton = Handler()
        checkEula()
        handleRealTimeProtection(switchRealTimeProtection)
        setRateDialog()
    }

    /**
     * The switch is written only when the value differs, so an equal value leaves it as it is.
     */
    override fun updateSwitchWebProtection(isChecked: Boolean) {
        if (switchWebProtection.isChecked != isChecked) {
            switchWebProtection.isChecked = isChecked
        }
    }

    /**
     * The dialog shows only when the built RateBuilder reports it should and the activity is not
     * finishing. The rating style follows the stored theme: getAppTheme() true picks
     * RatingBarDark, false picks RatingBar.
     */
    private fun setRateDialog() {
        val rate = RateBuilder()
                .setThreshold(5)
                .setSession(3)
                .setDebug(false)
                .setCancelable(false)
                .build()
        if (rate.shouldDisplayDialog() && !isFinishing) {
            val isNight = Utils.getAppTheme()

            val theme = when (isNight) {
                true -> R.style.RatingBarDark
                false -> R.style.RatingBar
            }

            RateDialog(this, rate, isNight, theme).show()
        }
    }

    /**
     * With isInit true, it records the starting theme and applies it without touching fragments.
     * With false, on API 28+ it matches the switch and the stored "is_night" flag to the system
     * night mode, then re-themes. The switch is toggled only when it disagrees.
     * UI_MODE_NIGHT_UNDEFINED, and API levels below 28, change nothing.
     */
    private fun setThemeHandle(isInit: Boolean) {
        if (isInit) {
            wasInitDark = Utils.getAppTheme()
            setTheme(isInit)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        if (switchChangeTheme.isNight) {
                            switchChangeTheme.toggle()
                        }
                        Utils.setBoolean("is_night", false)
                        setTheme(isInit)
                    }

                    Configuration.UI_MODE_NIGHT_YES -> {
                        if (!switchChangeTheme.isNight) {
                            switchChangeTheme.toggle()
                        }
                        Utils.setBoolean("is_night", true)
                        setTheme(isInit)
                    }
                }
            }
        }
    }

    /**
     * The theme is re-synced only on API 26+ and only for that colorMode value. Every other
     * configuration change leaves the theme alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 5 = COLOR_MODE_HDR_NO | COLOR_MODE_WIDE_COLOR_GAMUT_NO
            if (newConfig.colorMode == 5) {
                setThemeHandle(false)
            }
        }

    }

    /**
     * Reads the stored theme and recolours views by hand, because the views already exist. The
     * setTheme(R.style.…) calls below go to the platform Activity.setTheme(int) overload, not to
     * this method.
     */
    private fun setTheme(isInit: Boolean) {
        val isNight = Utils.getAppTheme()

        // Runs only on the first call. statusBarColor takes effect only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
        if (isInit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val colorHomeUpperBackground =
                    ContextCompat.getColor(this, R.color.home_upper_background_color)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = colorHomeUpperBackground
        }

        if (isNight) {
            // Colors
            val colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary)
            val black = ContextCompat.getColor(this, R.color.black_dark)
            val grayColor = ContextCompat.getColor(this, R.color.gray_color)
            val grayDark3 = ContextCompat.getColor(this, R.color.gray_dark_3)
            setTheme(R.style.AppThemeDark)
            navView.setBackgroundColor(grayDark3)
            navHeader.findViewById<ConstraintLayout>(R.id.constraint_layout)
                    .setBackgroundColor(grayDark3)
            // Divider color depends on the theme the activity started with
            if (!wasInitDark) {
                navHeader.findViewById<ImageView>(R.id.divider).setColorFilter(
                        ContextCompat.getColor(this, R.color.nav_view_divider_after_dark_color))
            } else {
                navHeader.findViewById<ImageView>(R.id.divider).setColorFilter(
                        ContextCompat.getColor(this, R.color.nav_view_divider_before_dark_color))
            }
            // Items
            buttonEnterLicenseKey.setTextColor(grayColor)
            // Nav view
            bottomNavView.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_nav_view_color))
            // Window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = black
                // Assigning systemUiVisibility replaces every flag. This clears the light
                // navigation bar flag from day mode and the fullscreen layout flag set in
                // setViews.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            // Nav drawer
            navView.itemBackground = ContextCompat.getDrawable(this, R.drawable.rect_selector)
            linearNavView.setBackgroundColor(grayDark3)
            navFooter.setBackgroundColor(grayDark3)

            NavigationViewUtil.setItemIconColors(navView, Color.WHITE, colorPrimary)
            NavigationViewUtil.setItemTextColors(navView, Color.WHITE, colorPrimary)
        } else {
            // Colors
            val colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary)
            val grayDark = ContextCompat.getColor(this, R.color.gray_dark)
            val grayDark2 = ContextCompat.getColor(this, R.color.gray_dark_2)
            setTheme(R.style.AppTheme)
            navView.setBackgroundColor(ContextCompat.getColor(this, R.color.nav_view_bg_color))
            navHeader
                    .findViewById<ConstraintLayout>(R.id.constraint_layout)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.nav_view_bg_color))
            // Divider color depends on the theme the activity started with
            if (!wasInitDark) {
                navHeader
                        .findViewById<ImageView>(R.id.divider)
                        .setColorFilter(ContextCompat.getColor(this, R.color.md_divider_light_theme))
            } else {
                navHeader
                        .findViewById<ImageView>(R.id.divider)
                        .setColorFilter(Color.WHITE)
            }
            // Items
            buttonEnterLicenseKey.setTextColor(grayDark2)
            // Nav view
            bottomNavView.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_nav_view_color))
            // Window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26. On 26+ the bar
                // turns white with dark icons; older versions fall back to a gray bar instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.navigationBarColor = Color.WHITE
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    window.navigationBarColor = grayDark
                }
            }
            // Nav drawer
            linearNavView.setBackgroundColor(ContextCompat.getColor(this, R.color.nav_view_bg_color))
            navFooter.setBackgroundColor(ContextCompat.getColor(this, R.color.nav_view_bg_color))

            NavigationViewUtil.setItemIconColors(navView, Color.BLACK, colorPrimary)
            NavigationViewUtil.setItemTextColors(navView, Color.BLACK, colorPrimary)
        }
        // Re-apply the theme to the visible fragment
        if (!isInit) {
            // The fragment refresh is skipped on the init path. Only HomeFragment, LogFragment and
            // InfoFragment are re-themed. invalidateOptionsMenu then rebuilds the options menu
            // under the new theme.
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            currentFragment?.let {
                when (it) {
                    is HomeFragment -> {
                        it.setTheme()
                    }
                    is LogFragment -> {
                        it.setTheme()
                    }
                    is InfoFragment -> {
                        it.setTheme()
                    }
                }
            }
            invalidateOptionsMenu()
        }
    }

    private fun setViews() {
        bottomNavView = binding.bottomNavView
        navView = binding.navView
        // Marks the drawer's home entry as checked before anything else, to match the home
        // fragment loaded below.
        navView.setCheckedItem(R.id.navigation_home)
        // inflateHeaderView adds the header to the drawer and returns it. switchChangeTheme and
        // the divider are looked up inside this view.
        navHeader = navView.inflateHeaderView(R.layout.nav_header)
        navFooter = binding.navFooter
        linearNavView = binding.linearNavView
        // Must run after the drawer views are bound. It expects the drawer's first child to be its
        // internal menu list; any other child type makes the cast throw ClassCastException.
        disableNavViewScrolling(navView)
        // The position lookups assume item 0 is web protection, item 1 is real-time protection and
        // item 2 is anti-keylogger, and that each action view contains drawer_item_switch.
        switchWebProtection = navView.menu.getItem(0).actionView.findViewById(R.id.drawer_item_switch)
        switchRealTimeProtection = navView.menu.getItem(1).actionView.findViewById(R.id.drawer_item_switch)
        switchAntiKeyLogger = navView.menu.getItem(2).actionView.findViewById(R.id.drawer_item_switch)
        // Must come after all three switches are assigned, because it sets their state and
        // listeners.
        handleSwitchNavViewListeners()
        switchChangeTheme = navHeader.findViewById(R.id.switchChangeTheme)
        // On API 17 and 18 the switch's initial state is not set here. Instead, onDrawerOpened
        // toggles it on the first opening.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
            switchChangeTheme.setIsNight(Utils.getAppTheme(), false)
        }
        drawerLayout = binding.drawerLayout
        drawerContentContainer = binding.drawerContentContainer
        fragmentContainer = binding.fragmentContainer
        buttonTryPremium = findViewById(R.id.button_try_premium)
        buttonEnterLicenseKey = findViewById(R.id.button_enter_licence_key)
        // OR-ing in UNDERLINE_TEXT_FLAG adds the underline and keeps the paint flags already set.
        buttonEnterLicenseKey.paintFlags = buttonEnterLicenseKey.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // The string resource is parsed as HTML, so any markup in it is rendered rather than shown
        // as text.
        buttonEnterLicenseKey.text = HtmlCompat.fromHtml(getString(R.string.enter_license_key), HtmlCompat.FROM_HTML_MODE_LEGACY)
        buttonEnterLicenseKey.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openLicenseKeyBottomSheetDialog()
            }
        })
        buttonTryPremium.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                openPremiumActivity()
            }
        })
        // Nav menu header
        switchChangeTheme.setListener(object : DayNightSwitchListener {
            // Persists the choice first, so setTheme(false) reads the new value through
            // Utils.getAppTheme().
            override fun onSwitch(isNight: Boolean) {
                Utils.setAppTheme(isNight)
                setTheme(false)
            }
        })
        switchChangeTheme.setAnimListener(object : DayNightSwitchAnimListener {
            override fun onAnimValueChanged(value: Float) {}
            override fun onAnimStart() {}
            override fun onAnimEnd() {}
        })
        // Premium views appear when either check passes. For example, hasLicense() returning 0 and
        // isPremium() returning false leave the free views in place. checkPremiumChange uses the
        // negated form of the same test.
        if (LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium()) {
            handleLicenseSuccess()
        }
        // Loads the home fragment directly. In setDrawer, previousPosition starts at -1, so the
        // first bottom-bar selection always replaces the fragment, even when it is Home.
        bottomNavView.menu.findItem(R.id.navigation_home).isChecked = true
        setFragment(0)
        // The cast requires navView's parent to be a LinearLayout; any other parent throws
        // ClassCastException.
        val params = navView.layoutParams as LinearLayout.LayoutParams
        val statusBarHeight = Utils.getStatusBarHeight(applicationContext)
        val navigationHeight = Utils.getNavigationBarHeight(applicationContext)
        // The top margin becomes the status bar height and the bottom margin the navigation bar
        // height. For example, 63 px and 126 px give exactly those margins. The insets listener in
        // setDrawer later overwrites the bottom margin.
        params.setMargins(params.leftMargin, statusBarHeight, params.rightMargin, navigationHeight)
        navView.layoutParams = params
        navHeader.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                drawerLayout.closeDrawers()
            }
        })
        // The fullscreen layout flag lets content draw under the status bar, which is why the
        // drawer gets the top margin above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        setDrawer()
    }

    /**
     * Reads four stored flags and copies them onto the drawer switches before attaching listeners.
     * The web switch shows as on if its flag is either checked or paused. For example,
     * web_protection false with wp_paused true turns the switch on and calls
     * handleWebProtection(switchWebProtection, true). It is re-run after every licence change.
     */
    private fun handleSwitchNavViewListeners() {
        val isWebProtectionChecked = Utils.getBoolean("web_protection", false)
        val isWebProtectionPaused = Utils.getBoolean("wp_paused", false)
        val isRealTimeProtection = Utils.getBoolean("realtime_protection", false)
        val isAntiKeyLogger = Utils.getBoolean("anti_keylogger", false)
        switchRealTimeProtection.isChecked = isRealTimeProtection
        switchAntiKeyLogger.isChecked = isAntiKeyLogger
        switchWebProtection.isChecked = isWebProtectionChecked || isWebProtectionPaused
        // When web protection is unavailable, the switch is disabled. The click listener below is
        // left to show the explanatory toast.
        if (!isWebProtectionAvailable) {
            switchWebProtection.isEnabled = false
        }
        if (isWebProtectionChecked || isWebProtectionPaused) {
            handleWebProtection(switchWebProtection, true)
        }
        switchWebProtection.setOnClickListener { if (!isWebProtectionAvailable) Toast.makeText(applicationContext, getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show() }

        // While the home fragment is visible, its own web switch is passed along too, so both stay
        // in step. The stored "is_web_protection_switch_checked" flag is set to true on every
        // change.
        switchWebProtection.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (currentFragment is HomeFragment) {
                    handleWebProtection(switchWebProtection, currentFragment.switchWebProtection, isChecked)
                } else {
                    handleWebProtection(switchWebProtection, isChecked)
                }
                Utils.setBoolean("is_web_protection_switch_checked", true)
            }
        })
        // With the home fragment visible, both switches and the new state go to
        // handleRealTimeProtection. Otherwise only the drawer switch is passed.
        switchRealTimeProtection.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (currentFragment is HomeFragment) {
                    handleRealTimeProtection(switchRealTimeProtection, currentFragment.switchRealTimeProtection, isChecked)
                } else {
                    handleRealTimeProtection(switchRealTimeProtection)
                }
            }
        })
        // The home fragment's anti-keylogger switch is mirrored first. handleAntiKeyLogger then
        // decides what gets stored.
        switchAntiKeyLogger.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (currentFragment is HomeFragment) {
                    currentFragment.switchAntiKeylogger.isChecked = isChecked
                }
                handleAntiKeyLogger(isChecked)
            }
        })
    }

    /**
     * Wires the drawer item taps, the bottom-bar tabs and the window insets. It is called last in
     * setViews, after every view it uses is bound.
     */
    @SuppressLint("RestrictedApi")
    private fun setDrawer() {
        navView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Only item 1's upgrade badge is checked, yet the result gates both item 1 and
                // item 2. unsetPremiumViews and handleLicenseSuccess always show or hide the two
                // badges together.
                val showPop = navView.menu.getItem(1).actionView.findViewById<View>(R.id.drawer_item_upgrade).visibility == View.VISIBLE
                when (item.itemId) {
                    // Tapping the row toggles its switch, which runs the switch listeners set in
                    // handleSwitchNavViewListeners.
                    R.id.navigation_web_protection -> item.actionView.findViewById<SwitchButton>(R.id.drawer_item_switch).toggle()
                    R.id.navigation_real_time_protection -> if (showPop) {
                        openPremiumActivity()
                    } else {
                        item.actionView.findViewById<SwitchButton>(R.id.drawer_item_switch).toggle()
                    }
                    R.id.navigation_anti_keylogger -> if (showPop) {
                        openPremiumActivity()
                    } else {
                        item.actionView.findViewById<SwitchButton>(R.id.drawer_item_switch).toggle()
                    }
                    R.id.navigation_white_list -> openWhiteListActivity()
                    R.id.navigation_feedback -> displayFeedbackDialog()
                    R.id.navigation_settings -> openSettingsActivity()
                    R.id.navigation_about_us -> openAboutActivity()
                }
                // Returning false means NavigationView does not mark the tapped drawer item as
                // selected.
                return false
            }
        })
        // This local is captured by the listener below and keeps its value across selections for
        // the activity's lifetime.
        var previousPosition = -1
        bottomNavView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Tabs map home to 0, log to 1 and info to 2, and the matching drawer entry is
                // marked as checked. Any other item returns false and is not selected.
                var attachedPos = 0
                when (item.itemId) {
                    R.id.navigation_home -> {
                        attachedPos = 0
                        navView.setCheckedItem(R.id.navigation_home)
                    }
                    R.id.navigation_log -> {
                        attachedPos = 1
                        navView.setCheckedItem(R.id.navigation_log)
                    }
                    R.id.navigation_info -> {
                        attachedPos = 2
                        navView.setCheckedItem(R.id.navigation_info)
                    }
                    else -> return false
                }
                // Reselecting the current tab does nothing, so the fragment is not recreated.
                if (previousPosition != attachedPos) {
                    setFragment(attachedPos)
                    previousPosition = attachedPos
                }
                return true
            }
        })
        // View.OnApplyWindowInsetsListener exists only from API 20, so older versions keep the
        // margins set in setViews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            drawerLayout.setOnApplyWindowInsetsListener(object : View.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
                    // The bottom inset is applied so the bottom bar and drawer sit above the navigation bar.
                    setViewMarginBottom(bottomNavView, bottomNavView.layoutParams, insets.systemWindowInsetBottom)
                    setViewMarginBottom(navView, navView.layoutParams, insets.systemWindowInsetBottom)
                    // The insets are forwarded to navView so its own content can react, and its
                    // result is returned to the framework.
                    return navView.dispatchApplyWindowInsets(insets)
                }
            })
        }
    }

    @SuppressLint("RestrictedApi")
    private fun disableNavViewScrolling(navView: NavigationView) {
        val navigationMenuView = navView.getChildAt(0) as NavigationMenuView
        navigationMenuView.isNestedScrollingEnabled = false
    }

    /**
     * The bottom sheet gets this activity as both its context and its listener, so
     * handleLicenseSuccess runs here once a key is accepted.
     */
    private fun openLicenseKeyBottomSheetDialog() {
        val fragment = LicenseBottomSheetDialog(this, this)
        fragment.show()
    }

    /**
     * Setting selectedItemId goes through the bottom-bar listener, which loads InfoFragment unless
     * it is already current.
     */
    fun openInfoFragment() {
        closeNavDrawer()
        bottomNavView.selectedItemId = R.id.navigation_info
    }

    /**
     * The drawer closes 350 ms after the call, through a Handler bound to the calling thread's
     * looper.
     */
    private fun closeNavDrawer() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                drawerLayout.closeDrawers()
            }
        }, 350)
    }

    override fun onPause() {
        super.onPause()
        mIsResumed = false
    }

    /**
     * Runs the accessibility check first, then refreshes the premium state, so returning from
     * another screen such as PremiumActivity updates the premium views.
     */
    override fun onResume() {
        super.onResume()
        mIsResumed = true
        displayDialogIfAccessibilityEnabled()
        checkPremiumChange()
    }

    /**
     * Any permission result, whatever its request code, is passed to HomeFragment when it is
     * visible. The safe cast ignores other fragments.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        (currentFragment as? HomeFragment)?.handlePermissionsAndStartFullScan()
        Log.d("HomeFragment", "permission is granted but don't tell me which one is called")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The flag is set by navigateToAccessibilitySettingsDialogEvent before leaving for the
     * settings screen. On return, if the service is now on but the switch is off, the dialog shows
     * once and the flag is cleared. webProtection must not be null here.
     */
    private fun displayDialogIfAccessibilityEnabled() {
        val accessibilityAlertDialogCall = Utils.getBoolean("accessibility_dialog_call", false)
        if (webProtection!!.isServiceEnabled(applicationContext)) {
            if (!switchWebProtection.isChecked && accessibilityAlertDialogCall) {
                displayDialogHandleWebProtection(switchWebProtection)
                Utils.setBoolean("accessibility_dialog_call", false)
                Utils.setBoolean("is_web_protection_switch_checked", false)
            }
        }
    }

    /**
     * Computes the Euclidean length in Double, so large Int inputs cannot overflow. For example,
     * hypo(3, 4) gives 9.0 + 16.0 = 25.0, whose square root is 5.0.
     */
    private fun hypo(x: Int, y: Int): Float = sqrt(x * x.toDouble() + y * y.toDouble())
            .toFloat()

    /**
     * Links the drawer to the given toolbar's navigation icon and registers the toggle as a drawer
     * listener.
     */
    fun setDrawerOptions(toolbar: Toolbar?) {
        val drawerToggle = object : ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                // On API 17 and 18, where setViews skipped the switch setup, the first drawer
                // opening toggles the switch to night if night is stored. isInitial is then
                // cleared, so this happens once.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (isInitial) {
                        if (Utils.getAppTheme()) {
                            switchChangeTheme.toggle()
                        }
                    }
                    isInitial = false
                }
            }
        }
        drawerToggle.isDrawerIndicatorEnabled = true
        drawerLayout.addDrawerListener(drawerToggle)
        // syncState matches the hamburger indicator to the drawer's current open or closed state.
        drawerToggle.syncState()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            drawerLayout.fitsSystemWindows = false
            navView.fitsSystemWindows = true
            drawerContentContainer.fitsSystemWindows = false
        }
    }

    /**
     * Unlike the other openers, this one leaves the drawer open.
     */
    private fun openPremiumActivity() {
        val intent = Intent(this, PremiumActivity::class.java)
        startActivity(intent)
    }

    private fun openSettingsActivity() {
        closeNavDrawer()
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    private fun openAboutActivity() {
        closeNavDrawer()
        val intent = Intent(this, AboutActivity::class.java)
        startActivity(intent)
    }

    private fun openWhiteListActivity() {
        closeNavDrawer()
        val intent = Intent(this, WhiteListEntryActivity::class.java)
        startActivity(intent)
    }

    /**
     * The dialog style follows the stored theme. The typed message is passed on to
     * Utils.sendFeedback.
     */
    fun displayFeedbackDialog() {
        val isNight = Utils.getAppTheme()
        val theme = when (isNight) {
            true -> R.style.CustomDialogDark
            false -> R.style.CustomDialog
        }
        val fragment = FeedbackDialog(this, theme, object : FeedbackDialogListener {
            override fun onSendButtonClick(message: String) {
                Utils.sendFeedback(this@MainActivity, message)
            }
        })
        fragment.show()
    }

    /**
     * Keeps the left, top and right margins and replaces only the bottom one. The params must be
     * MarginLayoutParams or the cast throws. Reassigning layoutParams makes the view lay out
     * again.
     */
    private fun setViewMarginBottom(view: View, params: ViewGroup.LayoutParams, bottomMarginPx: Int) {
        val marginLayoutParams = params as ViewGroup.MarginLayoutParams
        marginLayoutParams.setMargins(
                marginLayoutParams.leftMargin,
                marginLayoutParams.topMargin,
                marginLayoutParams.rightMargin,
                bottomMarginPx
        )
        view.layoutParams = params
    }

    /**
     * The toolbar's home button opens the drawer from the start edge. Other items fall through to
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                drawerLayout.openDrawer(GravityCompat.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * While resumed, the whole back stack is cleared first; calling popBackStack after state is
     * saved would throw IllegalStateException. Each fragment is then added as a single back-stack
     * entry, so onBackPressed usually sees exactly one. A position outside 0 to 2 leaves the
     * transaction uncommitted and the screen unchanged.
     */
    private fun setFragment(position: Int) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (mIsResumed) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        when (position) {
            0 -> {
                fragmentTransaction.replace(R.id.fragment_container, HomeFragment())
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
            1 -> {
                fragmentTransaction.replace(R.id.fragment_container, LogFragment())
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
            2 -> {
                fragmentTransaction.replace(R.id.fragment_container, InfoFragment())
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * With one back-stack entry, the activity finishes rather than popping to an empty container.
     */
    override fun onBackPressed() {
        val mgr = supportFragmentManager
        if (mgr.backStackEntryCount == 1) {
            finish()
        } else super.onBackPressed()
    }

    /**
     * Removes pending callbacks only where both the handler and its runnable exist.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (runnableScanButton != null && handlerScanButton != null) {
            handlerScanButton!!.removeCallbacks(runnableScanButton!!)
        }
        if (runnableAnimateCheck != null && handlerAnimateCheck != null) {
            handlerAnimateCheck!!.removeCallbacks(runnableAnimateCheck!!)
        }
    }

    /**
     * Logs a "VisitWebsite" analytics event, then opens a browser page chosen by zVersion. Four
     * known values each have their own page. Any other value, including an empty string, opens the
     * default page.
     */
    override fun onStartActivityListener(zVersion: String) {
        App.sendEvent("VisitWebsite", "Click")
        val intent: Intent
        when (zVersion) {
            "MYDATA" -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-a.example"))
            }
            "TRUSTBOX" -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-b.example"))
            }
            "WATCHDOG" -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-c.example"))
            }
            "MALWAREFOX" -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-d.example"))
            }
            else -> {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brand-main.example/mobile-antivirus?utm_source=mobileapp"))
            }
        }
        startActivity(intent)
    }

    override fun onBillingClientSetupFinished() {}

    /**
     * Wrapped in runOnUiThread, so billing or dialog callbacks on any thread can call it. It hides
     * the try-premium and licence buttons and both upgrade badges, and reveals the two premium
     * switches. It then updates the visible fragment and re-syncs the switches.
     */
    override fun handleLicenseSuccess() {
        runOnUiThread {
            buttonTryPremium.gone()
            buttonEnterLicenseKey.gone()
            navView.menu.getItem(1).actionView.findViewById<View>(R.id.drawer_item_upgrade).gone()
            navView.menu.getItem(2).actionView.findViewById<View>(R.id.drawer_item_upgrade).gone()
            switchRealTimeProtection.visible()
            switchAntiKeyLogger.visible()
            // to re-set the colors also
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
                when (it) {
                    is HomeFragment -> {
                        it.handleLicenseSuccess()
                        it.setTheme()
                    }
                    is InfoFragment -> {
                        it.handleLicenseSuccess()
                    }
                }
            }
            handleSwitchNavViewListeners()
        }
    }

    /**
     * Stores the flag that displayDialogIfAccessibilityEnabled reads in onResume, after the user
     * comes back from the settings screen.
     */
    override fun navigateToAccessibilitySettingsDialogEvent() {
        Utils.setBoolean("accessibility_dialog_call", true)
    }

    /**
     * Reads the stored "pantikeylogger" flag, which defaults to false.
     */
    fun getAntiKeyLogger(): Boolean {
        return Utils.getBoolean("pantikeylogger", false)
    }

    /**
     * Stores true only when the switch is on and getAntiKeyLogger() is true. For example, checked
     * true with the flag false stores false.
     */
    private fun handleAntiKeyLogger(isChecked: Boolean) {
        if (isChecked && getAntiKeyLogger()) {
            Utils.setBoolean("anti_keylogger", true)
        } else {
            Utils.setBoolean("anti_keylogger", false)
        }
    }

    /**
     * After the overlay-permission screen returns, the real-time switch is turned on if it is off.
     * resultCode is not checked. The toggle runs the switch's listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.PERMISSION_CODE_ACTION_MANAGE_OVERLAY) {
            if (!switchRealTimeProtection.isChecked) {
                switchRealTimeProtection.toggle()
            }
        }
    }

    /**
     * Any purchase update recomputes the premium state, whatever the list contains.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        checkPremiumChange()
    }

    /**
     * Premium views apply when isPremium() is true or hasLicense() is non-zero. In either case,
     * handleRealTimeProtection then runs again for the drawer switch.
     */
    fun checkPremiumChange() {
        if (!LicenseUtils.isPremium() && LicenseUtils.hasLicense() == 0) {
            unsetPremiumViews()
        } else {
            setPremiumViews()
        }
        handleRealTimeProtection(switchRealTimeProtection)
    }

    private fun setPremiumViews() {
        handleLicenseSuccess()
    }

    /**
     * Mirrors handleLicenseSuccess in reverse: it shows the buttons and badges, hides the premium
     * switches, resets the visible fragment and re-syncs the switches.
     */
    private fun unsetPremiumViews() {
        runOnUiThread {
            buttonTryPremium.visible()
            buttonEnterLicenseKey.visible()
            navView.menu.getItem(1).actionView.findViewById<View>(R.id.drawer_item_upgrade).visible()
            navView.menu.getItem(2).actionView.findViewById<View>(R.id.drawer_item_upgrade).visible()
            switchRealTimeProtection.gone()
            switchAntiKeyLogger.gone()
            // to re-set the colors also
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
                when (it) {
                    is HomeFragment -> {
                        it.unsetPremiumViews()
                        it.setTheme()
                    }
                    is InfoFragment -> {
                        it.unsetPremiumViews()
                    }
                }
            }
            handleSwitchNavViewListeners()
        }
    }
}
