/*
 * Shows the about screen: it binds the layout's views, wires a website link, an EULA dialog and a
 * support-mail button, and styles the window, toolbar and texts for a dark or light theme.
 * onCreate binds views and sets up the toolbar before theming, because theming colors the bound
 * views and tints the toolbar's navigation icon. The support mail carries the app version, the
 * engine database version, the Android release and the device name, all read once when the fields
 * are set up. When the color mode changes, the night mode is re-read and the theme is applied
 * again.
 */
package com.fenremex.msecurity.ui.activity.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.databinding.ActivityAboutBinding
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.exception.AvException
import com.fenremex.msecurity.ui.activity.BaseSlidableActivity
import com.fenremex.msecurity.util.Utils

import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutActivity : BaseSlidableActivity() {

    /**
     * These fields are lateinit and are assigned only in setViews, so reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var statusBarView: StatusBarView
    private lateinit var toolbar: Toolbar
    private val binding by binding<ActivityAboutBinding>(R.layout.activity_about)
    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var textAbout: TextView
    private lateinit var buttonPersonalHelp: FrameLayout
    private lateinit var textCopyRight: TextView
    private lateinit var textWebsite: Button
    private lateinit var textEula: Button

    /**
     * Resolved lazily through Koin on first access.
     */
    val viewModel by viewModel<AboutViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views must be bound and the toolbar set up before theming, because setTheme colors these
        // fields and force-unwraps the toolbar's navigation icon.
        setViews()
        setThemeHandle(true)

    }

    private fun setViews() {
        statusBarView = binding.statusBarView
        toolbar = binding.toolbar
        constraintLayout = binding.constraintLayout
        textAbout = binding.textAbout
        buttonPersonalHelp = binding.buttonPersonalHelp
        textCopyRight = binding.textCopyRight
        textWebsite = binding.textWebsite
        textEula = binding.textEula
        handleFields()
        // Turning on the up button here gives the toolbar the navigation icon that
        // setNavigationIconColor later requires.
        setToolbar()
    }

    private fun handleFields() {
        textWebsite.setOnClickListener {
            App.sendEvent("VisitWebsite", "Click")
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.vendor.example/mobile-antivirus?utm_source=mobileapp")
                )
            )
        }
        // Made visible here whatever the layout's default visibility is.
        textEula.visibility = View.VISIBLE
        textEula.setOnClickListener {
            MaterialDialog(this).apply {
                title(R.string.eula_title)
                message(R.string.eula_text)
                positiveButton(R.string.close)
                show()
            }
        }
        // Falls back to an empty string when the package lookup fails, so the version line then
        // shows only the zmsInfo prefix.
        var appVersion = try {
            applicationContext.packageManager.getPackageInfo(
                packageName,
                0
            ).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d(javaClass.name, "NameNotFoundException: ${e.message}")
            e.printStackTrace()
            ""
        }


        val zmsInfo = resources.getString(R.string.zmsver)

        // An AvException while reading the engine reports database version 0, and the screen still
        // opens.
        val databaseVersion = try {
            AvEngine.getInstance().databaseVersion
        } catch (exception: AvException) {
            exception.printStackTrace()
            0
        }

        // These values are captured once here, and the click handler below reuses them without
        // reading them again.
        val androidVersion = Build.VERSION.RELEASE
        val deviceName = Utils.getDeviceName()

        buttonPersonalHelp.setOnClickListener {

            // The values are joined directly, so zmsInfo and appVersion run together with no
            // separator between them.
            val htmlString =
                "<html><body><small>Application Version: $zmsInfo$appVersion <br></br>Database Version: $databaseVersion" +
                        " <br>Android Version: $androidVersion </br><br>" +
                        "Device Name: $deviceName </br><br></br>" +
                        "<br></br></small></body></html>"


            // Html.fromHtml strips the markup and turns the br tags into line breaks in the body,
            // and the subject and body are appended to the mailto URI without URL encoding.
            val mailString = "mailto:support@vendor.example?subject=" +
                    zmsInfo +
                    " Personal Help Request&body=" +
                    Html.fromHtml(htmlString)
            val mailToIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(mailString))
            // The same subject and body also go in extras, for mail apps that read these instead
            // of the URI query.
            mailToIntent.putExtra(Intent.EXTRA_SUBJECT, zmsInfo + "Personal Help Request")
            mailToIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlString))

            try {
                startActivity(mailToIntent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                // When no app can handle the mailto intent, the button is hidden so this screen
                // instance does not offer it again.
                buttonPersonalHelp.visibility = View.GONE
            }

        }
    }

    private fun setToolbar() {
        // The title must be set before centerToolbarTitle runs, because that method finds the
        // title view by matching this text.
        toolbar.setTitle(R.string.title_about_us)
        centerToolbarTitle()
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun centerToolbarTitle() {
        val title = toolbar.title
        val outViews = ArrayList<View>(1)
        // Collects views whose text contains the title; if none match, the list stays empty and
        // the layout is left unchanged.
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT)
        if (outViews.isNotEmpty()) {
            val titleView = outViews[0] as TextView
            titleView.gravity = Gravity.CENTER
            val layoutParams = titleView.layoutParams as Toolbar.LayoutParams
            // Stretching the title view across the toolbar makes the center gravity center it over
            // the full width, not just inside its own text width.
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    /**
     * With isInit true the stored theme is applied as it is; otherwise, on API 28 and above only,
     * the current night mode is saved under is_night first, and an undefined night mode does
     * nothing.
     */
    private fun setThemeHandle(isInit: Boolean) {
        if (isInit) {
            setTheme()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        // Night mode is not active, we're using the light theme
                        Utils.setBoolean("is_night", false)
                        setTheme()
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        // Night mode is active, we're using dark theme
                        Utils.setBoolean("is_night", true)
                        setTheme()
                    }
                }
            }
        }
    }

    private fun setTheme() {
        // True selects the dark styling below, and false selects the light styling.
        val appTheme = Utils.getAppTheme()
        val black = ContextCompat.getColor(this, R.color.black_dark)
        val grayDark = ContextCompat.getColor(this, R.color.gray_dark)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag lets the window paint the status bar with the statusBarColor set next.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (appTheme) {
                window.statusBarColor = black
            } else {
                window.statusBarColor = Color.WHITE
            }
        }
        if (appTheme) {
            setTheme(R.style.AppThemeSliderDarkEmptyToolbarMenu)
            constraintLayout.setBackgroundColor(black)
            toolbar.setBackgroundColor(black)
            textAbout.setTextColor(ContextCompat.getColor(this, R.color.premium_desc_color))
            textCopyRight.setTextColor(Color.WHITE)
            setNavigationIconColor(Color.WHITE)
            toolbar.setTitleTextColor(Color.WHITE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = black
                // Assigning systemUiVisibility replaces all flags, so this also clears the
                // light-navigation-bar flag the light branch may have set.
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
            setStatusbarColor(Color.BLACK, statusBarView)
        } else {
            setTheme(R.style.AppThemeSliderEmptyToolbarMenu)
            constraintLayout.setBackgroundColor(Color.WHITE)
            toolbar.setBackgroundColor(Color.WHITE)
            textCopyRight.setTextColor(Color.BLACK)
            setNavigationIconColor(Color.BLACK)
            toolbar.setTitleTextColor(Color.BLACK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists from API 26, so only there does the
                // bar turn white with dark icons; older versions get the dark gray color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.navigationBarColor = Color.WHITE
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                } else {
                    window.navigationBarColor = grayDark
                }
            }
            setStatusbarColor(Color.WHITE, statusBarView)
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // colorMode is compared with the bitwise or of the two NO constants, so the theme is
            // reapplied only when colorMode equals exactly that combined value.
            when (newConfig.colorMode) {
                Configuration.COLOR_MODE_HDR_NO or Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_NO -> {
                    setThemeHandle(false)
                }
            }
        }
    }

    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The !! throws if the toolbar has no navigation icon, and SRC_ATOP repaints the
            // icon's opaque pixels in the given color; BlendModeColorFilter is the API 29 form of
            // the PorterDuff call below.
            toolbar.navigationIcon!!.colorFilter = BlendModeColorFilter(
                color, BlendMode.SRC_ATOP
            )
        } else {
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar_empty, menu)
        // Tints the menu and the toolbar's contents against the toolbar's current background
        // color, which reflects whichever theme setTheme applied, and returning true shows the
        // menu.
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(
            this,
            toolbar,
            menu,
            ATHUtil.getToolbarBackgroundColor(toolbar)
        )
        return true
    }

}
