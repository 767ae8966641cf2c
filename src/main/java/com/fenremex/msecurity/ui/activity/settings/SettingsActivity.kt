/*
 * Shows the settings screen, with a mobile-data switch and a row that opens a dialog of supported
 * browsers. onCreate runs in a fixed order: setViews caches the bound views, setThemeHandle
 * colours them for light or dark, and setListeners wires the clicks. The theme runs again from
 * onConfigurationChanged when the system night mode is reported. The browser dialog intersects
 * installed browsers with those WebProtection supports, and rebuilds that list on every click.
 */
package com.fenremex.msecurity.ui.activity.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.customListAdapter
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.databinding.ActivitySettingsBinding
import com.fenremex.msecurity.model.BrowserEntry
import com.fenremex.msecurity.service.webprotection.WebProtection
import com.fenremex.msecurity.ui.activity.BaseSlidableActivity
import com.fenremex.msecurity.util.Utils

import org.koin.androidx.viewmodel.ext.android.viewModel

import java.util.ArrayList

class SettingsActivity : BaseSlidableActivity() {

    private val binding: ActivitySettingsBinding by binding(R.layout.activity_settings)

    /**
     * Assigned in setViews; since these are lateinit, any read before setViews runs throws, which
     * is why setViews must precede setThemeHandle.
     */
    private lateinit var statusBarView: StatusBarView
    private lateinit var toolbar: Toolbar
    private lateinit var parent: ConstraintLayout

    private lateinit var settingMobileData: ConstraintLayout
    private lateinit var settingTextMobileData: TextView
    private lateinit var settingDescMobileData: TextView
    private lateinit var switchMobileData: SwitchButton

    private lateinit var settingWebProtection: ConstraintLayout
    private lateinit var settingTextWebProtection: TextView
    private lateinit var settingDescWebProtection: TextView

    val viewModel: SettingsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme writes colours into the cached views, so they must exist before the theme step.
        setViews()

        setThemeHandle(init = true)

        setListeners()
    }

    private fun setViews() {
        statusBarView = binding.statusBarView
        toolbar = binding.toolbar
        parent = binding.constraintLayout

        toolbar.setTitle(R.string.title_settings)
        // Must follow setTitle, because centerToolbarTitle finds the title view by matching its
        // text.
        centerToolbarTitle()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        settingMobileData = binding.settingMobileData
        settingWebProtection = binding.settingWebProtectionBrowser
        settingTextMobileData = binding.settingTextMobileData
        settingDescMobileData = binding.settingDescMobileData
        settingTextWebProtection = binding.settingTextWebProtection
        settingDescWebProtection = binding.settingDescWebProtection
        switchMobileData = binding.switchSettingsMobileData
        // Defaults to checked when no value is stored; this assignment happens before setListeners
        // attaches the change listener, so it does not write the value back.
        switchMobileData.isChecked = Utils.getBoolean("mobile_updates", true)
    }

    private fun centerToolbarTitle() {
        val title: CharSequence? = toolbar.title
        val outViews: ArrayList<View> = ArrayList(1)
        toolbar.findViewsWithText(
            outViews,
            title,
            View.FIND_VIEWS_WITH_TEXT
        )
        // If no view shows the title text, for example with an empty title, the toolbar is left as
        // laid out.
        if (!outViews.isEmpty()) {
            val titleTextView = outViews[0] as TextView
            titleTextView.gravity = Gravity.CENTER
            // Widening the title view to the toolbar width lets the CENTER gravity centre it
            // across the toolbar rather than only inside its own text bounds.
            val layoutParams = titleTextView.layoutParams as Toolbar.LayoutParams
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    private fun setThemeHandle(init: Boolean) {
        // On first creation the stored theme is applied as is; later calls first read the system
        // night mode.
        if (init) {
            setTheme()
        } else {
            // Below Android P nothing happens at all, so a night-mode change leaves the current
            // colours in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val nightMode: Int =
                    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (nightMode) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        Utils.setBoolean("is_night", true)
                        setTheme()
                        return
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        Utils.setBoolean("is_night", false)
                        setTheme()
                        return
                    }
                    // An undefined night mode leaves both the stored flag and the colours
                    // unchanged.
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        return
                    }
                }
            }
        }
    }

    private fun setTheme() {
        val appTheme: Boolean = Utils.getAppTheme()
        val black = ContextCompat.getColor(
            this,
            R.color.black_dark
        )
        val gray = ContextCompat.getColor(
            this,
            R.color.gray_dark
        )
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor and navigationBarColor to
        // take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // A true value from getAppTheme selects the dark palette below, and false selects the
            // light one.
            if (appTheme) {
                window.statusBarColor = black
            } else {
                window.statusBarColor = Color.WHITE
            }
        }
        if (appTheme) {
            setTheme(R.style.AppThemeSliderDarkEmptyToolbarMenu)
            parent.setBackgroundColor(
                black
            )
            toolbar.setBackgroundColor(black)

            setNavigationIconColor(toolbar, Color.WHITE)

            toolbar.setTitleTextColor(Color.WHITE)

            settingTextMobileData.setTextColor(Color.WHITE)
            settingDescMobileData.setTextColor(Color.WHITE)
            settingTextWebProtection.setTextColor(Color.WHITE)
            settingDescWebProtection.setTextColor(Color.WHITE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = black
                // Replacing the whole flag set clears SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR left by
                // an earlier light pass, so the navigation icons turn light again on the black
                // bar.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }

            setStatusbarColor(Color.BLACK, statusBarView)
        } else {
            setTheme(R.style.AppThemeSliderEmptyToolbarMenu)
            parent.setBackgroundColor(
                Color.WHITE
            )
            toolbar.setBackgroundColor(Color.WHITE)

            setNavigationIconColor(toolbar, Color.BLACK)

            toolbar.setTitleTextColor(Color.BLACK)

            settingTextMobileData.setTextColor(Color.BLACK)
            settingDescMobileData.setTextColor(Color.BLACK)
            settingTextWebProtection.setTextColor(Color.BLACK)
            settingDescWebProtection.setTextColor(Color.BLACK)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The light-navigation-bar flag only exists from Android O; on older versions
                // icons stay light, so a gray bar is used instead of white.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.navigationBarColor = Color.WHITE
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    window.navigationBarColor = gray
                }
            }

            setStatusbarColor(Color.WHITE, statusBarView)

        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a colorMode of exactly 5 on Android O or later re-runs the theme; any other
            // configuration change keeps the current colours.
            if (newConfig.colorMode == 5) {
                setThemeHandle(init = false)
            }
        }
    }

    private fun setListeners() {
        // A tap anywhere on the row goes through the switch, so the value is saved by the switch's
        // change listener, not here.
        settingMobileData.setOnClickListener {
            switchMobileData.toggle(true)
        }

        switchMobileData.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                // Every change, from the switch or the row, is saved at once under the same key
                // that setViews reads.
                Utils.setBoolean("mobile_updates", isChecked)
            }
        })

        settingWebProtection.setOnClickListener(webProtectionListener)
    }

    /**
     * As a property this is created with the activity object, before onCreate, so it already
     * exists when setListeners attaches it.
     */
    private val webProtectionListener = View.OnClickListener {
        val browserEntries = getBrowserEntries(this)
        val adapter = BrowsersListAdapter(this, browserEntries)
        val dialog = MaterialDialog(this)
        dialog.title(R.string.web_protection_browser_setting)
        // With no installed supported browser the dialog shows only an explanatory message and an
        // OK button, without the list.
        if(browserEntries.isNotEmpty()) {
            dialog.message(R.string.web_protection_browser_setting_desc)
            dialog.customListAdapter(adapter)
        } else {
            dialog.message(R.string.no_supported_browser)
        }
        dialog.positiveButton(R.string.ok)
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar_empty, menu)
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(
            this,
            toolbar,
            menu,
            ATHUtil.getToolbarBackgroundColor(toolbar)
        )
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar up arrow behave the same as the back button.
        onBackPressed()

        return true
    }

    /**
     * Collects the package of every activity that can open an https link; one package appears more
     * than once if several of its activities match.
     */
    private fun getInstalledBrowsers(): List<String> {
        val installedBrowsers: MutableList<String> = ArrayList()

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))

        // From Android M, MATCH_ALL also returns activities that are not default handlers; older
        // versions get only default-capable ones.
        val availableBrowsers: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL)
        } else {
            packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        for (currentInfo in availableBrowsers) {
            val packageName = currentInfo.activityInfo.packageName
            Log.e("Settings", currentInfo.toString())
            installedBrowsers.add(packageName)
        }
        return installedBrowsers
    }

    private fun getBrowserEntries(context: Context): List<BrowserEntry> {
        val webProtection = WebProtection.getInstance(context)
        val installedBrowserList = getInstalledBrowsers()
        val supportedBrowserList = webProtection.getSupportedBrowsers(context).toMutableList()
        // Keeps supported entries that are installed, in supported-list order: supported [a, b, c]
        // with installed [c, a] gives [a, c].
        supportedBrowserList.retainAll(installedBrowserList)
        val browserEntries: MutableList<BrowserEntry> = ArrayList()
        // Each entry gets the activity itself as its context, not the passed context.
        supportedBrowserList.forEach { browserInfo ->
            browserEntries.add(BrowserEntry(this, browserInfo))
        }
        return browserEntries
    }
}
