package com.fenremex.msecurity.ui.fragment.home

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.gridlayout.widget.GridLayout
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.progressindicatorscan.ProgressIndicatorScan
import com.fenremex.msecurity.common.spinnerscan.SpinnerScan
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.databinding.FragmentHomeBinding
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.whitelist.WhiteListEntryActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Utils
import zms.billing.utils.LicenseUtils

class HomeFragment : DataBindingFragment() {
    private lateinit var binding: FragmentHomeBinding
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var upperLayout: ConstraintLayout
    private lateinit var layoutBelow: ConstraintLayout
    private lateinit var layoutScanInfo: RelativeLayout
    private lateinit var layoutScanText: FrameLayout
    private lateinit var layoutFeature: ConstraintLayout
    private lateinit var linearScanResultInfo: LinearLayout

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var textScanLeft: TextView
    private lateinit var textScanInfoUpLeft: TextView
    private lateinit var textScanInfoUpRight: TextView
    private lateinit var textScanInfoDownLeft: TextView
    private lateinit var textScanInfoDownRight: TextView
    private lateinit var gridFeature1: RelativeLayout
    private lateinit var gridFeature2: RelativeLayout
    private lateinit var gridFeature3: RelativeLayout
    private lateinit var gridFeature4: RelativeLayout
    private lateinit var textFeatureTitle: TextView
    private lateinit var textFeatureDesc: TextView
    private lateinit var textRecommended: TextView
    /**
     * These three switches are not private, so code outside this fragment can reach them.
     */
    lateinit var switchRealTimeProtection: SwitchButton
    lateinit var switchAntiKeylogger: SwitchButton
    lateinit var switchWebProtection: SwitchButton
    private lateinit var spinnerScan: SpinnerScan
    private lateinit var buttonAction: Button
    private lateinit var buttonStopScan: ImageView
    private lateinit var divider: FrameLayout
    private lateinit var textScan: TextView
    private lateinit var imageScan: ImageView
    private lateinit var imageScanOuterRing: ProgressIndicatorScan
    private lateinit var gridFeatures: GridLayout
    private lateinit var relativeBoxes: ConstraintLayout
    private lateinit var textThreatsFoundLeft: TextView
    private lateinit var textThreatsFoundRight: TextView
    private lateinit var textStartTimeLeft: TextView
    private lateinit var textStartTimeRight: TextView
    private lateinit var textScanDurationLeft: TextView
    private lateinit var textScanDurationRight: TextView
    private lateinit var textFilesScannedLeft: TextView
    private lateinit var textFilesScannedRight: TextView
    private lateinit var statusBarView: StatusBarView
    private lateinit var textWebProtection: TextView
    private lateinit var textRealtimeProtection: TextView
    private lateinit var textAntiKeylogger: TextView
    /**
     * True while a scan is bound. It decides whether tapping the scan image aborts or starts a
     * scan.
     */
    private var bound = false
    private lateinit var buttonGridRealtimeProtectionUpgrade: Button
    private lateinit var buttonGridAntiKeyloggerUpgrade: Button
    private lateinit var textWhiteList: TextView
    private lateinit var buttonGridWhitelist: Button
    /**
     * Copies every view out of binding, which must already be assigned. Any lateinit field read
     * before this runs throws UninitializedPropertyAccessException.
     */
    fun setViews() {
        toolbar = binding.toolbar
        statusBarView = binding.statusBarView
        parentLayout = binding.parentLayout
        upperLayout = binding.upperLayout
        layoutScanInfo = binding.layoutScanInfo
        textScanInfoUpLeft = binding.textScanInfoUpLeft
        textScanInfoUpRight = binding.textScanInfoUpRight
        textScanInfoDownLeft = binding.textScanInfoDownLeft
        textScanInfoDownRight = binding.textScanInfoDownRight
        gridFeature1 = binding.gridFeature1
        gridFeature2 = binding.gridFeature2
        gridFeature3 = binding.gridFeature3
        gridFeature4 = binding.gridFeature4
        layoutFeature = binding.layoutFeature
        textFeatureTitle = binding.textFeatureTitle
        textFeatureDesc = binding.textFeatureDesc
        textRecommended = binding.textRecommended
        layoutBelow = binding.belowLayout
        layoutScanText = binding.layoutScanText
        divider = binding.divider
        textScanLeft = binding.textScanLeft
        imageScanOuterRing = binding.imageScanOuterRing
        imageScan = binding.imageScan
        gridFeatures = binding.gridFeatures
        linearScanResultInfo = binding.linearScanResultInfo
        textThreatsFoundLeft = binding.textThreatsFoundLeft
        textThreatsFoundRight = binding.textThreatsFoundRight
        textFilesScannedLeft = binding.textFilesScannedLeft
        textFilesScannedRight = binding.textFilesScannedRight
        textStartTimeLeft = binding.textStartTimeLeft
        textStartTimeRight = binding.textStartTimeRight
        textScanDurationLeft = binding.textScanDurationLeft
        textScanDurationRight = binding.textScanDurationRight
        buttonAction = binding.buttonAction
        switchWebProtection = binding.switchWebProtection
        switchRealTimeProtection = binding.switchRealtimeProtection
        switchAntiKeylogger = binding.switchAntiKeylogger
        spinnerScan = binding.spinnerScan
        textWebProtection = binding.textWebProtection
        textRealtimeProtection = binding.textRealtimeProtection
        textAntiKeylogger = binding.textAntiKeylogger
        textWhiteList = binding.textWhitelist
        buttonGridRealtimeProtectionUpgrade = binding.buttonGridRealtimeProtectionUpgrade
        buttonGridAntiKeyloggerUpgrade = binding.buttonGridAntiKeyloggerUpgrade
        buttonGridWhitelist = binding.buttonGridWhitelist
        relativeBoxes = binding.relativeBoxes
        textScan = binding.textScan
        buttonStopScan = binding.buttonStopScan

        // When web protection is unavailable, the switch is disabled here, and tapping its tile
        // shows a toast instead of toggling it.
        if (!getIsWebProtectionAvailable()) {
            switchWebProtection.isEnabled = false
        }
        setTextScanLeftSpannable(false, true)

        toolbar.setTitle(R.string.app_name)
        centerToolbarTitle()
        (activity as MainActivity).setDrawerOptions(toolbar)
        // Window.statusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (activity as MainActivity).window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        }
        imageScan.setOnClickListener {
            // While a scan is bound, the same image acts as a stop button, so a tap aborts instead
            // of starting another scan.
            if (bound) {
                abortScan()
            } else {
                // If the outer ring is hidden, the first tap only switches the main screen, and a
                // scan starts on a later tap once the ring is visible.
                if (imageScanOuterRing.visibility != View.VISIBLE) {
                    switchMainScreen()
                } else {
                    // The spinner index picks the scan type: 0 is fast, 1 is full and 2 is folder.
                    // Any other index makes the tap do nothing.
                    when (spinnerScan.selectedIndex) {
                        0 -> startFastScan()
                        1 -> {
                            //full scan
                            handlePermissionsAndStartFullScan()
                        }
                        2 -> {
                            //folder scan
                            handlePermissionsAndStartFolderScan()
                        }
                    }
                }
            }
        }
        handleSwitchListeners()
        // A nonzero hasLicense() or a premium flag counts as licensed. The same test gates the
        // realtime and anti-keylogger tiles below, so change all three together.
        if (LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium()) {
            handleLicenseSuccess()
        } else {
            initializeBottomFeature()
        }
        gridFeature1.setOnClickListener {
            if (getIsWebProtectionAvailable()) {
                switchWebProtection.toggle()
            } else {
                // Uses the application context so the toast is not tied to this fragment's
                // lifecycle.
                Toast.makeText(requireContext().applicationContext, getString(R.string.web_protection_not_usable),
                        Toast.LENGTH_SHORT).show()
            }
        }
        gridFeature2.setOnClickListener {
            if (LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium()) {
                // Unlicensed users are sent to the premium screen rather than getting a toggle.
                switchRealTimeProtection.toggle()
            } else {
                startPremiumActivity()
            }
        }
        gridFeature3.setOnClickListener {
            if (LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium()) {
                switchAntiKeylogger.toggle()
            } else {
                startPremiumActivity()
            }
        }
        switchWebProtection.setOnClickListener { Toast.makeText(Utils.getApplicationContext(), getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show() }
        switchWebProtection.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                // The MainActivity call is skipped while detached. The color update below still
                // calls requireContext(), which throws if there is no context.
                if (activity != null) {
                    (activity as MainActivity).handleWebProtection(switchWebProtection, (activity as MainActivity).switchWebProtection, isChecked)
                }
                if (isChecked) {
                    // Checked text is white when getAppTheme() is true and black_dark otherwise.
                    // Unchecked text is gray_dark in either theme.
                    if (Utils.getAppTheme()) textWebProtection.setTextColor(Color.WHITE) else textWebProtection.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_dark))
                } else {
                    textWebProtection.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_dark))
                }
                // Only the web-protection state is saved under this key. The other two switches
                // are not written to preferences here.
                Utils.setBoolean("is_web_protection_switch_checked", isChecked)
            }
        })
        switchRealTimeProtection.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                if (activity != null) {
                    (activity as MainActivity).handleRealTimeProtection((activity as MainActivity).switchRealTimeProtection, switchRealTimeProtection, isChecked)
                }
                if (isChecked) {
                    if (Utils.getAppTheme()) textRealtimeProtection.setTextColor(Color.WHITE) else textRealtimeProtection.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_dark))
                } else {
                    textRealtimeProtection.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_dark))
                }
            }
        })
        switchAntiKeylogger.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                (activity as MainActivity).switchAntiKeyLogger.isChecked = isChecked
                handleAntiKeyLogger(isChecked)
                if (isChecked) {
                    if (Utils.getAppTheme()) textAntiKeylogger.setTextColor(Color.WHITE) else textAntiKeylogger.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_dark))
                } else {
                    textAntiKeylogger.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_dark))
                }
            }
        })
        buttonGridRealtimeProtectionUpgrade.setOnClickListener { startPremiumActivity() }
        buttonGridAntiKeyloggerUpgrade.setOnClickListener { startPremiumActivity() }
        // Runs after all click and checked listeners are attached.
        initializeSpinnerScan()
        buttonGridWhitelist.setOnClickListener {
            // Opens the whitelist screen from the hosting activity.
            val intent = Intent(requireActivity(), WhiteListEntryActivity::class.java)
            startActivity(intent)
        }
    }
}
