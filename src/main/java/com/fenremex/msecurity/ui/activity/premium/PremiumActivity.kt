/*
 * Runs a subscription purchase screen: a paged carousel with dot indicators, two selectable plan
 * tiles (yearly and monthly) and a buy button that hands the chosen SkuDetails to a
 * BillingManager. onCreate builds the billing manager, reads the page count, finishes early if
 * LicenseUtils reports a license, binds views, installs the pager adapter and then applies theme
 * colours. This order matters because later steps read the lateinit views and the adapter. Prices
 * arrive later through onBillingClientSetupFinished, which fills skuDetailsList; every reader
 * treats index 0 as yearly and index 1 as monthly. A purchase callback sends the user on to
 * AboutActivity and closes this screen.
 */
package com.fenremex.msecurity.ui.activity.premium

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.transition.Transition
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.AdapterListener
import com.fenremex.msecurity.common.ClickableViewPager
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.databinding.ActivityPremiumBinding
import com.fenremex.msecurity.extension.invisible
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.ui.activity.BaseSlidableActivity
import com.fenremex.msecurity.ui.activity.about.AboutActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.util.Utils

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.koin.androidx.viewmodel.ext.android.viewModel

import zms.billing.BillingManager
import zms.billing.utils.LicenseUtils

/**
 * The activity is its own billing listener (BillingManager calls back into
 * onBillingClientSetupFinished and onPurchasesUpdated) and its own pager item-click listener
 * (onItemClick).
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class PremiumActivity : BaseSlidableActivity(), BillingManager.BillingUpdatesListener, AdapterListener {
    private val binding by binding<ActivityPremiumBinding>(R.layout.activity_premium)
    val viewModel by viewModel<PremiumViewModel>()

    /**
     * Index of the page last selected. onPageSelected updates it, and setTheme uses it to restore
     * the page and redraw the dots.
     */
    private var currentDot: Int = 0

    /**
     * Nullable because drawIndicators treats the dots container as optional and returns early when
     * it is null.
     */
    private var viewPagerCountDots: LinearLayout? = null
    /**
     * The default is replaced in onCreate from a resource integer before the adapter or the dot
     * array are sized from it.
     */
    private var numPages = 4
    private lateinit var pagerAdapter: PremiumViewPagerAdapter

    /**
     * Created first in onCreate and then dereferenced with !! by the purchase paths, so those
     * paths assume onCreate has run.
     */
    private var billingManager: BillingManager? = null
    /**
     * Stays empty until a billing OK response. Purchase code does nothing while it is empty;
     * setSkuDetailsFields shows a toast instead.
     */
    private var skuDetailsList: List<SkuDetails> = arrayListOf()

    private lateinit var statusBarView: StatusBarView
    private lateinit var toolbar: Toolbar
    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var viewPager: ClickableViewPager
    private lateinit var buttonGoPremium: FrameLayout
    private lateinit var belowLayout: RelativeLayout
    private lateinit var loadingLayout: LinearLayout
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var loadingTextView: TextView

    /**
     * Only page selection matters here: it records the page and redraws the dots so the
     * highlighted dot follows swipes.
     */
    private val viewPagerListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            currentDot = position
            drawIndicators(position)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(position: Int) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes the activity both as context and as the BillingUpdatesListener, so billing
        // callbacks arrive on this instance.
        billingManager = BillingManager(this, this)
        // Must be read before setPurchaseOptions builds the adapter with numPages and before
        // drawIndicators allocates one dot per page.
        numPages = resources.getInteger(R.integer.view_pager_page_count)
        // finish() does not stop onCreate, so the remaining setup still runs even when a license
        // is found.
        checkLicense()
        // setViews has to come first: setPurchaseOptions and setTheme use the lateinit views it
        // assigns, and setTheme also reads pagerAdapter.
        setViews()
        setPurchaseOptions()
        setTheme()
    }

    private fun checkLicense() {
        // Any non-zero result from hasLicense counts as licensed. setTheme uses the same test with
        // == 0.
        if (LicenseUtils.hasLicense() != 0) {
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setSkuDetailsFields() {
        // An empty list means prices never loaded. In that case a connection error is shown and no
        // price text is written.
        if (skuDetailsList.isEmpty()) {
            Toast.makeText(applicationContext, getString(R.string.billing_connection_error), Toast.LENGTH_SHORT).show()
            return
        }

        val monthly = getString(R.string.month)
        // The " / month" suffix is shared by both plans, because the yearly price is also shown as
        // a per-month amount.
        val month = " / $monthly"
        val monthlySkuDetails = skuDetailsList[1]
        binding.textPremiumDateMonthly.text = getString(R.string.monthly)
        binding.textPremiumPriceMonthly.text = monthlySkuDetails.price
        binding.textPremiumPriceDateMonthly.text = month

        val yearlySkuDetails = skuDetailsList[0]
        binding.textPremiumDateYearly.text = getString(R.string.yearly)
        // The yearly price is divided into a per-month figure. The full yearly price goes into the
        // ultimate price line below.
        binding.textPremiumPriceYearly.text = makeMonthlyPriceTextForYearly(yearlySkuDetails.priceAmountMicros, yearlySkuDetails.priceCurrencyCode, yearlySkuDetails.price)
        binding.textPremiumPriceDateYearly.text = month
        binding.textPremiumUltimatePrice.text = makeUltimatePriceName(yearlySkuDetails.originalPrice, getString(R.string.year))
        // Fills the save-percentage offer text from the yearly and monthly micros, using
        // calculateDiscount.
        binding.textPremiumInfoUpper.text = String.format(getString(R.string.yearly_offer_save), calculateDiscount(yearlySkuDetails.priceAmountMicros, monthlySkuDetails.priceAmountMicros))
    }

    /**
     * Compares the yearly price with twelve monthly payments. For example, yearly 60,000,000
     * micros and monthly 10,000,000 give 60,000,000*100/120,000,000 = 50, so 100-50 = 50 percent.
     * The integer division truncates, so a ratio of 49.9 becomes 49 and the result is 51.
     */
    private fun calculateDiscount(yearlyPrice: Long, monthlyPrice: Long): Int {
        val unitYearly = 100
        return unitYearly - (yearlyPrice * 100 / (monthlyPrice * 12)).toInt()
    }

    private fun makeMonthlyPriceTextForYearly(priceInMicros: Long, currency: String, price: String): String {
        // Micros divided by 12,000,000 is one twelfth of the price in currency units: 60,000,000
        // micros gives "5.00". String.format uses the default locale, so the decimal separator may
        // be a comma.
        val monthlyPrice = String.format("%.2f", priceInMicros.toFloat() / 12000000)
        val chars = price.toCharArray()
        // Follows the formatted price's layout. If it starts with a digit, the currency code goes
        // after the amount ("5.00 EUR"); otherwise it goes before ("USD 5.00").
        return if (chars[0].isDigit()) monthlyPrice + " " + currency else currency + " " + monthlyPrice
    }

    /**
     * Drops the first character unless it is a digit, keeps every later character, and turns
     * commas into dots. For example, "$4,99" becomes "4.99".
     */
    private fun getPriceAsDigit(price: String): String {
        val priceAsDigit = StringBuilder()
        for ((i, char) in price.toCharArray().withIndex()) {
            if (i != 0) {
                if (char != ',') {
                    priceAsDigit.append(char)
                } else {
                    priceAsDigit.append(".")
                }
            } else if (price[0].isDigit()) {
                priceAsDigit.append(char)
            }
        }

        return priceAsDigit.toString()
    }

    /**
     * Drops the first character unless it is a digit, then drops letters, converts commas to dots,
     * trims and parses. For example, "4,99 EUR" becomes "4,99 " → "4.99" → 4.99f. Any leftover
     * non-numeric character makes toFloat throw NumberFormatException.
     */
    private fun getPriceAsDigits(price: String): Float {
        var priceAsDigit = ""

        for ((i, char) in price.toCharArray().withIndex()) {
            if (i != 0) {
                if (!char.isLetter()) {
                    priceAsDigit += char
                }
            } else if (char.isDigit()) {
                priceAsDigit += char
            }
        }
        priceAsDigit = priceAsDigit.replace(",", ".")
        priceAsDigit = priceAsDigit.trim()
        return priceAsDigit.toFloat()
    }

    private fun makeUltimatePriceName(financeName: String, name: String): String {
        // The yearly_billing_text resource takes two arguments: the price text first and then the
        // period word.
        return String.format(getString(R.string.yearly_billing_text), financeName, name)
    }

    /**
     * Picks a label from the last letter only. For example, "P1M" gives "month" when isPlain is
     * true and "1 Month" otherwise. Any other ending gives an empty string.
     */
    private fun makePeriodName(periodText: String, isPlain: Boolean): String {

        val period = StringBuilder()
        if (periodText.endsWith("Y")) {
            period.append(if (isPlain) "year" else "1 Year")
        } else if (periodText.endsWith("M")) {
            period.append(if (isPlain) "month" else "1 Month")
        } else if (periodText.endsWith("W")) {
            period.append(if (isPlain) "week" else "1 Week")
        } else if (periodText.endsWith("D")) {
            period.append(if (isPlain) "day" else "1 Day")
        }

        return period.toString()
    }

    private fun setPurchaseOptions() {
        // Passes numPages as the page count, so the carousel and the dots agree in size.
        pagerAdapter = PremiumViewPagerAdapter(supportFragmentManager, 1, numPages)
        viewPager.adapter = pagerAdapter
        //set the listener to the viewpager
        viewPager.addOnPageChangeListener(viewPagerListener)
        // Taps on a page go to onItemClick, which buys the SKU at that page's index.
        viewPager.setOnItemClickListener(this)

        val textViewParams = Toolbar.LayoutParams(Gravity.END)
        textViewParams.setMargins(0, 15, 30, 15)
    }

    /**
     * Copies binding views into the lateinit fields. Nothing may touch those fields before this
     * runs.
     */
    private fun setViews() {
        statusBarView = binding.statusBarView
        toolbar = binding.toolbar
        constraintLayout = binding.constraintLayout
        viewPager = binding.viewPager
        viewPagerCountDots = binding.viewPagerDots
        buttonGoPremium = binding.buttonGoPremium
        belowLayout = binding.belowLayout
        loadingLayout = binding.loadingLayout
        loadingProgressBar = binding.loadingProgressBar
        loadingTextView = binding.loadingTextView


        // The two plan tiles act as a radio pair: each click gives itself the selected background
        // and isSelected, and clears the other tile. The buy button reads only isSelected.
        binding.relativeOneYearLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                binding.relativePremiumLayoutInfoMonthly.background = androidx.core.content.ContextCompat.getDrawable(this@PremiumActivity, R.drawable.rounded_premium_layout)
                binding.relativeOneYearLayout.background = androidx.core.content.ContextCompat.getDrawable(this@PremiumActivity, R.drawable.rounded_premium_layout_selected)
                binding.relativeOneYearLayout.isSelected = true
                binding.relativePremiumLayoutInfoMonthly.isSelected = false
            }
        })
        binding.relativePremiumLayoutInfoMonthly.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                binding.relativeOneYearLayout.background = androidx.core.content.ContextCompat.getDrawable(this@PremiumActivity, R.drawable.rounded_premium_layout)
                binding.relativePremiumLayoutInfoMonthly.background = androidx.core.content.ContextCompat.getDrawable(this@PremiumActivity, R.drawable.rounded_premium_layout_selected)
                binding.relativePremiumLayoutInfoMonthly.isSelected = true
                binding.relativeOneYearLayout.isSelected = false
            }
        })

        // The monthly tile is checked first, but the tiles never both end up selected. With
        // neither selected a toast asks for a choice, and with no prices loaded a tap does
        // nothing.
        buttonGoPremium.setOnClickListener {
            when {
                binding.relativePremiumLayoutInfoMonthly.isSelected -> {
                    if (!skuDetailsList.isEmpty()) {
                        val skuDetails = skuDetailsList[1]
                        billingManager!!.initiatePurchaseFlow(skuDetails)
                    }
                }
                binding.relativeOneYearLayout.isSelected -> {
                    if (!skuDetailsList.isEmpty()) {
                        val skuDetails = skuDetailsList[0]
                        billingManager!!.initiatePurchaseFlow(skuDetails)
                    }
                }
                else -> Toast.makeText(applicationContext, getString(R.string.please_select_subscription_method), Toast.LENGTH_SHORT).show()
            }
        }

        toolbar.setTitle(R.string.title_activity_premium)
        // setSupportActionBar and the home-as-up flags run before centerToolbarTitle, and they
        // create the navigation icon that setNavigationIconColor later dereferences with !!.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        centerToolbarTitle()
    }

    /**
     * Finds the title TextView by matching the toolbar's title text, then takes the first match.
     * It widens that view to MATCH_PARENT and centres its text; requestLayout applies the new
     * width. If nothing matches, nothing changes.
     */
    private fun centerToolbarTitle() {
        val title = toolbar.title
        val outViews = java.util.ArrayList<View>(1)
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT)

        if (!outViews.isEmpty()) {
            val titleTextView = outViews[0] as TextView
            titleTextView.gravity = Gravity.CENTER

            val layoutParams = titleTextView.layoutParams as Toolbar.LayoutParams
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    private fun setTheme() {
        // Utils.getAppTheme gives true for the dark theme. The status bar colour is set the same
        // way for both themes.
        val darkTheme = Utils.getAppTheme()
        val blackDark = ContextCompat.getColor(this, R.color.black_dark)

        @ColorInt val homeColor = ContextCompat.getColor(this, R.color.home_upper_background_color)
        @ColorInt val grayDark = ContextCompat.getColor(this, R.color.gray_dark)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = homeColor
            }
        }
        if (darkTheme) {
            setTheme(R.style.AppThemeSliderDark)
            toolbar.setBackgroundColor(homeColor)
            setNavigationIconColor(Color.WHITE)
            toolbar.setTitleTextColor(Color.WHITE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.apply {
                    navigationBarColor = blackDark
                    // Assigning systemUiVisibility replaces all flags, so only LAYOUT_STABLE
                    // remains, and any light-navigation-bar flag is cleared.
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
            setStatusbarColor(homeColor, statusBarView)
        } else {
            setTheme(R.style.AppThemeSlider)
            toolbar.setBackgroundColor(homeColor)
            setNavigationIconColor(Color.WHITE)
            toolbar.setTitleTextColor(Color.BLACK)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so a white bar with
                // dark icons is used there. Older versions get a dark gray bar instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.apply {
                        navigationBarColor = Color.WHITE
                        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    }
                } else {
                    window.apply {
                        navigationBarColor = grayDark
                    }
                }
            }
            setStatusbarColor(homeColor, statusBarView)
        }

        // Only when unlicensed: the adapter is set again and the page is restored from currentDot.
        // That value is 0 on first creation, so the first dot is drawn selected.
        if (LicenseUtils.hasLicense() == 0) {

            viewPager.adapter = this.pagerAdapter
            viewPager.currentItem = currentDot
            drawIndicators(currentDot)
        }
    }

    /**
     * BlendModeColorFilter needs API 29. Older versions use the deprecated PorterDuff overload,
     * which gives the same SRC_ATOP tint.
     */
    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon!!.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * This method fires when clicked to back button at the toolbar.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Returning true tells the framework that the up action was handled here.
        return true
    }


    /**
     * Sets a 500 ms Explode as the window enter transition, on API 21 and above only.
     */
    private fun setupWindowAnimations() {
        val enterTransition = buildEnterTransition()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                this.enterTransition = enterTransition
            }
        }

    }

    private fun buildEnterTransition(): Transition {
        val enterTransition = Explode()
        enterTransition.duration = 500
        return enterTransition
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // Tints the inflated menu items to contrast with the toolbar's current background colour.
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(this, toolbar, menu, ATHUtil.getToolbarBackgroundColor(toolbar))
        return true
    }

    /**
     * The settings item opens SettingsActivity. Every item, settings included, is still passed to
     * super, and super's result is returned.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.menu_settings) {
            val i = Intent(this@PremiumActivity, SettingsActivity::class.java)
            startActivity(i)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBillingClientSetupFinished() {
        // Runs once billing setup reports finished and requests the SKU prices. The listener's
        // skuDetailsList parameter shadows the field, so the field is reached through
        // this@PremiumActivity.
        billingManager!!.getPrices(object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                val responseCode = billingResult.responseCode

                val errorText: String?
                when (responseCode) {
                    BillingResponseCode.OK -> {
                        // On OK the list is assumed non-null. It is stored before
                        // setSkuDetailsFields reads it, and only then is the loading layout
                        // swapped for the plan layout.
                        this@PremiumActivity.skuDetailsList = skuDetailsList!!
                        setSkuDetailsFields()
                        invisible(loadingLayout)
                        visible(belowLayout)
                        errorText = null
                    }
                    BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                        errorText = getString(com.fenremex.msecurity.R.string.feature_support_error)
                    }
                    BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        errorText = getString(com.fenremex.msecurity.R.string.play_services_error)
                    }
                    BillingResponseCode.BILLING_UNAVAILABLE -> {
                        errorText = getString(com.fenremex.msecurity.R.string.billing_unavailable_error)
                    }
                    else -> {
                        errorText = getString(com.fenremex.msecurity.R.string.retrieve_items_error)
                    }
                }

                // Error codes leave the loading layout in place with the message in its text view.
                // The progress bar is hidden for every response code, OK included.
                if (errorText != null) {
                    loadingTextView.text = errorText
                }

                invisible(loadingProgressBar)
            }
        })
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {

        val instance = Calendar.getInstance()
        // Purchases made at least a minute before now count as existing. For example, at 10:00:00
        // the cutoff is 09:59:00, so a purchase time of 09:58 shows the already-premium toast.
        val rangeStartTime = instance.timeInMillis - TimeUnit.MINUTES.toMillis(1)
        // An empty list does nothing. Each entry, old or new, starts AboutActivity and calls
        // finish, so several purchases start it several times.
        for (purchase in purchases) {

            if (purchase.purchaseTime <= rangeStartTime) {
                Toast.makeText(applicationContext, getString(R.string.already_premium), Toast.LENGTH_LONG).show()
            }

            startActivity(Intent(this@PremiumActivity, AboutActivity::class.java))
            finish()
        }

    }

    /**
     * Rebuilds the dot row from scratch on each call: it clears the container and adds numPages
     * ImageViews with 10px side margins. The dot at pos gets the selected drawable. If pos is
     * outside 0 until numPages, no dot is highlighted.
     */
    fun drawIndicators(pos: Int) {
        // the dots container is optional in the layout
        if (viewPagerCountDots == null) {
            return
        }
        viewPagerCountDots!!.removeAllViews()
        val dots = arrayOfNulls<ImageView>(numPages)
        for (i in 0 until numPages) {
            dots[i] = ImageView(this)
            if (i == pos) {
                dots[i]!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.indicator_selected, null))
            } else {
                dots[i]!!.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.indicator_deselected, null))
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(10, 0, 10, 0)

            viewPagerCountDots!!.addView(dots[i], params)
        }
    }

    /**
     * Starts the purchase flow for the clicked item.
     * @param position  of the selected item
     */
    override fun onItemClick(position: Int) {
        // The position indexes skuDetailsList directly; a tap before the prices have arrived does
        // nothing.
        skuDetailsList.getOrNull(position)?.let { billingManager!!.initiatePurchaseFlow(it) }
    }

}
