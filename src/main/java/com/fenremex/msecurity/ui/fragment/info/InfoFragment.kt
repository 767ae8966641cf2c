/*
 * Shows an info screen that either offers premium purchase options or shows premium status,
 * depending on the license checks in LicenseUtils. onCreate builds the BillingManager and reads
 * the page count, and onCreateView inflates the binding and must call setViews before anything
 * touches the view fields. It then picks the premium or purchase layout, and onViewCreated
 * installs the toolbar as the action bar before setTheme colours everything. When billing setup
 * finishes, prices are fetched into mSkuDetailsList, and a tap on a pager page starts the purchase
 * for the SKU at the same index. Page changes update currentDot and redraw the dot indicators, and
 * setTheme reuses that value to restore the page.
 */
package com.fenremex.msecurity.ui.fragment.info

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.AdapterListener
import com.fenremex.msecurity.common.ClickableViewPager
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.databinding.FragmentInfoBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.dialog.license.LicenseBottomSheetDialog
import com.fenremex.msecurity.ui.dialog.license.LicenseBottomSheetDialogListener
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Utils

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.koin.androidx.viewmodel.ext.android.viewModel

import zms.billing.BillingManager
import zms.billing.utils.LicenseUtils

/**
 * Casts its host activity to MainActivity in several places, so it must be hosted by MainActivity
 * or those casts throw ClassCastException.
 */
class InfoFragment() : DataBindingFragment(),
        LicenseBottomSheetDialogListener,
        BillingManager.BillingUpdatesListener,
        AdapterListener {

    //region Members
    private lateinit var binding: FragmentInfoBinding
    private lateinit var toolbar: Toolbar
    private var statusBarView: StatusBarView? = null

    private lateinit var viewPager: ClickableViewPager
    private lateinit var viewPagerCountDots:LinearLayout

    private lateinit var mPagerAdapter: PremiumViewPagerAdapter
    /**
     * Starts at 4 but is replaced in onCreate by the view_pager_page_count integer resource,
     * before any adapter or dots are built from it.
     */
    private var numPages:Int = 4
    /**
     * Remembers the selected page so setTheme can reselect it and redraw the matching dot after
     * the view is rebuilt.
     */
    private var currentDot:Int=0

    private lateinit var layoutPremiumInfo:ConstraintLayout
    private lateinit var buttonManagePremium: Button
    private lateinit var textSubscriptionDetails: TextView
    private lateinit var imageSubscriber: ImageView

    private lateinit var relativePurchaseOptions: RelativeLayout
    private lateinit var buttonGoPremiumNow:Button
    private lateinit var relativeInfo:RelativeLayout
    private lateinit var buttonEnterLicenseKey: Button
    private lateinit var textOr:TextView
    private lateinit var textPurchaseOptions:TextView

    /**
     * Empty until a price query returns OK, so onItemClick ignores taps until then.
     */
    private var mSkuDetailsList: List<SkuDetails> = ArrayList()

    /**
     * Created in onCreate and dereferenced with !! in the billing callbacks, so those callbacks
     * must not arrive before onCreate.
     */
    private var billingManager : BillingManager ?= null

    val viewModel: InfoViewModel by viewModel()

    private val viewPagerListener=object :
        ViewPager.OnPageChangeListener{
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        // Keeps currentDot in step with the pager so the indicator and a later setTheme agree on
        // the visible page.
        override fun onPageSelected(position: Int) {
            currentDot=position
            drawIndicators(position)
        }
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager gets this fragment as its listener, which is how
        // onBillingClientSetupFinished and onPurchasesUpdated are reached.
        billingManager = BillingManager(activity as MainActivity, this)
        numPages=resources.getInteger(R.integer.view_pager_page_count)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_info, container, false)
        setHasOptionsMenu(true)
        setViews()
        toolbar.setTitle(R.string.app_name)
        centerToolbarTitle()
        // A non-zero hasLicense result or a true isPremium selects the premium layout, and
        // setTheme repeats the same test to pick the matching branch.
        if(LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium())
        {
            setPremiumLayout()
        }
        else{
            setPurchaseOptions()
        }

        (activity as MainActivity).setDrawerOptions(toolbar)
        (activity as MainActivity).checkPremiumChange()
        // The host is asked to wire its drawer to this toolbar and to recheck premium state each
        // time the view is created.
        return binding.root
    }

    private fun centerToolbarTitle() {
        val title = toolbar.title
        val outViews: ArrayList<View> = ArrayList(1)
        //the title inside the toolbar is a TextView, so it can be found by its text
        toolbar.findViewsWithText(outViews, title, TextView.FIND_VIEWS_WITH_TEXT)
        if (outViews.isNotEmpty()) {
            val titleView = outViews[0] as TextView
            titleView.gravity = Gravity.CENTER
            //stretch the title over the whole toolbar width so the centered text is centered in the toolbar
            val layoutParams = titleView.layoutParams as Toolbar.LayoutParams
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    private fun setPurchaseOptions(){
        // Hides the premium panel; the purchase panel stays as inflated.
        gone(layoutPremiumInfo)
        buttonEnterLicenseKey.setOnClickListener {
            if(activity != null) {
                openLicenseKeyBottomSheetDialog()
            }
        }
        // ORs in the underline flag so any paint flags already set are kept.
        buttonEnterLicenseKey.paintFlags =
                buttonEnterLicenseKey.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        buttonEnterLicenseKey.text = HtmlCompat.fromHtml(
               getString(R.string.enter_license_key),
                HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        buttonGoPremiumNow.setOnClickListener {
            startActivity(Intent(activity, PremiumActivity::class.java))
        }

        // Pages are hosted in this fragment's child fragment manager. With this behaviour only the
        // visible page is resumed.
        mPagerAdapter = PremiumViewPagerAdapter(childFragmentManager
                ,FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, numPages)

        // Setting the adapter before adding the listener means no page-change callback fires for
        // the initial page, so the first dots are drawn by setTheme.
        viewPager.adapter=mPagerAdapter

        viewPager.addOnPageChangeListener(viewPagerListener)
        // Taps on a page are reported through onItemClick with the page index.
        viewPager.setOnItemClickListener(this)
    }

    private fun setPremiumLayout(){
        // Hides the purchase panel; the premium panel stays visible.
        gone(relativePurchaseOptions)
        textSubscriptionDetails.setText(R.string.premium_user)
        if(Utils.getAppTheme()){
            textSubscriptionDetails.setTextColor(Color.WHITE)
        }
        else{
            textSubscriptionDetails.setTextColor(Color.BLACK)
        }
        // Only an isPremium subscriber gets a working manage button; a license without isPremium
        // hides it.
        if(LicenseUtils.isPremium()){
            buttonManagePremium.setOnClickListener {
                // The last active subscription SKU is read from stored preferences and placed in
                // the store subscriptions link together with the package name.
                val sku : String? = Utils.getString("active_sku_sub", "")
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                        .toString() + sku + "&package=" + "com.fenremex.msecurity")
                startActivity(i)
            }
        }
        else
            gone(buttonManagePremium)
    }

    /**
     * Copies binding views into lateinit fields; it must run right after inflation, because every
     * other method reads these fields.
     */
    fun setViews() {
        toolbar = binding.toolbar
        statusBarView = binding.statusBarView
        viewPager = binding.viewPager
        viewPagerCountDots = binding.viewPagerCountDots

        relativePurchaseOptions = binding.tryPremiumLayout
        buttonGoPremiumNow = binding.buttonGoPremiumNow
        relativeInfo = binding.relativeInfoFragment
        buttonEnterLicenseKey = binding.buttonEnterLicenceKey
        textOr = binding.textOr
        textPurchaseOptions = binding.textPurchaseOptions

        layoutPremiumInfo = binding.layoutPremiumInfo
        buttonManagePremium = binding.buttonManageSubscription
        textSubscriptionDetails = binding.textSubscriptionInfo
        imageSubscriber = binding.imageSubscriber
    }

    fun setTheme(){
        // Holds the dark-theme background from black_dark; the light branch overwrites it with
        // white.
        var statusBarColor: Int = ContextCompat.getColor(requireContext(), R.color.black_dark)

        val textColorPrimary = ContextCompat.getColor(requireContext(), R.color.gray_color)
        val textColorSecondary : Int= ContextCompat.getColor(requireContext(), R.color.gray_dark)
        val textColorLightTheme = ContextCompat.getColor(requireContext(),R.color.gray_dark_2)

        // A true Utils.getAppTheme selects the dark palette: dark backgrounds, white navigation
        // icon and white subscription text.
        if(Utils.getAppTheme())
        {
            // Window status bar colour exists only from Lollipop; older devices rely on the
            // StatusBarView tint below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireActivity().window.statusBarColor = statusBarColor
            }
            setStatusbarColor(Color.BLACK,statusBarView)
            toolbar.setBackgroundColor(statusBarColor)
            setNavigationIconColor(Color.WHITE)
            relativeInfo.setBackgroundColor(statusBarColor)

            buttonEnterLicenseKey.setTextColor(textColorPrimary)
            textOr.setTextColor(textColorSecondary)
            textPurchaseOptions.setTextColor(textColorPrimary)
            textSubscriptionDetails.setTextColor(Color.WHITE)

            // Glide loads the dark or light variant of the status image into imageSubscriber,
            // matching the theme.
            Glide.with(requireContext()).load(R.drawable.scan_result_ok_dark).into(imageSubscriber)
        }
        else{

            statusBarColor = Color.WHITE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireActivity().window.statusBarColor = statusBarColor
            }
            setStatusbarColor(Color.WHITE,statusBarView)

            toolbar.setBackgroundColor(statusBarColor)
            setNavigationIconColor(Color.BLACK)
            relativeInfo.setBackgroundColor(statusBarColor)

            buttonEnterLicenseKey.setTextColor(textColorLightTheme)
            textOr.setTextColor(textColorLightTheme)
            textPurchaseOptions.setTextColor(textColorLightTheme)
            textSubscriptionDetails.setTextColor(Color.BLACK)

            Glide.with(requireContext()).load(R.drawable.scan_result_ok).into(imageSubscriber)
        }

        // Uses the same test as onCreateView, so the else branch runs only when setPurchaseOptions
        // has already created mPagerAdapter.
        if(LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium())
            buttonManagePremium.setTextColor(Color.WHITE)
        else {
            buttonGoPremiumNow.setTextColor(Color.WHITE)
            // The adapter is reattached and the saved page reselected, then the dots are redrawn
            // for currentDot, because selecting the current page does not fire onPageSelected.
            viewPager.adapter=mPagerAdapter
            viewPager.setCurrentItem(currentDot)
            drawIndicators(currentDot)
        }
    }
    /**
     * Requires a navigation icon, because of the !!; setTheme calls it only after onViewCreated
     * has enabled the home or up indicator. From Q it uses BlendModeColorFilter, and earlier
     * releases use the PorterDuff overload with the same SRC_ATOP mode.
     */
    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val drawable = toolbar.getNavigationIcon()!!
            drawable.setColorFilter(
                BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            )
        } else {
            val drawable = toolbar.getNavigationIcon()!!
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
    //region
    override fun onBillingClientSetupFinished() {
        // Prices are requested only once the billing client reports setup finished; a non-OK
        // response leaves the previous list in place.
        billingManager!!.getPrices(object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, list: MutableList<SkuDetails>?) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                {
                    mSkuDetailsList = list!!
                }
            }
        })

    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        Calendar.getInstance().timeInMillis
        TimeUnit.MINUTES.toMillis(1)
    }
    //endregion

    private fun openLicenseKeyBottomSheetDialog() {
       // The dialog reports back through this fragment's LicenseBottomSheetDialogListener methods,
       // such as handleLicenseSuccess.
       LicenseBottomSheetDialog(requireActivity(), this).show()
    }


    /**
     * Rebuilds all dots on each call rather than updating one. Example: with numPages 4 and pos 1,
     * four ImageViews are added; index 1 gets indicator_selected tinted white (dark theme) or
     * black, and the others get indicator_deselected tinted gray_color_ui.
     */
    fun drawIndicators(pos:Int){

        val isNight= Utils.getAppTheme()

        viewPagerCountDots.removeAllViews()
        if(viewPagerCountDots==null)
            return
        val dots: Array<ImageView?> = arrayOfNulls<ImageView>(numPages)

        for (i in 0 until numPages) {
            dots[i] = ImageView(context)

            if (i == pos) {
                dots[i]?.setImageDrawable(ResourcesCompat.getDrawable(resources,R.drawable.indicator_selected,null))
                if(isNight){
                    dots[i]?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                else{
                    dots[i]?.setColorFilter(Color.BLACK,PorterDuff.Mode.SRC_IN)

                }
            } else {
                dots[i]?.setImageDrawable(ResourcesCompat.getDrawable(resources,
                    R.drawable.indicator_deselected,null))
                dots[i]?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.gray_color_ui), PorterDuff.Mode.SRC_IN)
            }

            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            // Margins are raw pixels, 10 on each side, so neighbouring dots sit 20 pixels apart
            // whatever the screen density.
            params.setMargins(
                10,
                0,
                10,
                0
            )
            viewPagerCountDots.addView(dots[i], params)
        }
    }

    /**
     * Does nothing below KitKat or when the view has no StatusBarView. From Lollipop it also lets
     * MainActivity pick light or dark status bar icons for the colour.
     */
    fun setStatusbarColor(color: Int, statusBarView: StatusBarView?) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && statusBarView != null)
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (activity as MainActivity).setLightStatusbarAuto(color)
                statusBarView.setBackgroundColor(color)
            } else {
                statusBarView.setBackgroundColor(color)
            }
        }
    }
    /**
     * Runs after onCreateView, so the view fields and layout choice are already set when setTheme
     * is called at the end.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Custom Toolbar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Only on KitKat, where the window status bar colour is unavailable, the toolbar gets
            // a top margin equal to the status bar height.
            val statusBarHeight = Utils.getStatusBarHeight(context)
            val mToolBarRelativeLayoutParam: RelativeLayout.LayoutParams =
                view.findViewById<View>(R.id.toolbar).layoutParams as RelativeLayout.LayoutParams
            mToolBarRelativeLayoutParam.setMargins(0, statusBarHeight, 0, 0)
            view.findViewById<View>(R.id.toolbar).layoutParams = mToolBarRelativeLayoutParam
        }
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        // From M the standard up arrow is shown; earlier releases get the ic_navigation_menu
        // drawable as the home indicator instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigation_menu)
        }
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        setTheme()
    }

    /**
     * Logs a VisitWebsite event, then opens a browser for the given version key; each known key
     * has its own site, and any other value falls back to the same page as the first case.
     */
    override fun onStartActivityListener(zVersion: String) {
        App.sendEvent("VisitWebsite", "Click")
        val i: Intent
        when (zVersion) {
        "FENREMEX" -> i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.antivirus-vendor.example/mobile-antivirus?utm_source=mobileapp")
        )
        "MYDATA" -> i =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-one.example"))
        "TRUSTBOX" -> i =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-two.example"))
        "WATCHDOG" -> i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.partner-three.example")
        )
        "MALWAREFOX" -> i =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner-four.example"))
        else -> i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.antivirus-vendor.example/mobile-antivirus?utm_source=mobileapp")
        )
    }
        startActivity(i)
    }

    /**
     * Only swaps panel visibility; the premium texts and the manage button are set up by
     * setPremiumLayout, which this does not call.
     */
    override fun handleLicenseSuccess() {
        gone(relativePurchaseOptions)
        visible(layoutPremiumInfo)
    }

    /**
     * Reverses handleLicenseSuccess and rebuilds the pager through setPurchaseOptions, which
     * creates a new adapter and registers its listeners again.
     */
    fun unsetPremiumViews(){
        visible(relativePurchaseOptions)
        gone(layoutPremiumInfo)
        setPurchaseOptions()
    }

    override fun onItemClick(position: Int) {
        // position indexes mSkuDetailsList directly. Adapter items must follow that list's order;
        // a tap before the prices have arrived does nothing.
        mSkuDetailsList.getOrNull(position)?.let { billingManager!!.initiatePurchaseFlow(it) }
    }

    /**
     * Tints the inflated menu icons to contrast with the toolbar's current background colour, so
     * setTheme's colours affect this.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_home, menu)
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(
            requireActivity(),
            toolbar,
            menu,
            ATHUtil.getToolbarBackgroundColor(toolbar)
        )
    }

    /**
     * Opens settings for menu_settings but still returns the superclass result for every item,
     * including that one.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(activity, SettingsActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

}
