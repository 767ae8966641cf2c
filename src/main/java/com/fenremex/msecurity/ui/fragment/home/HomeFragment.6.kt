package com.fenremex.msecurity.ui.fragment.home

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.spinnerscan.SpinnerScan
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Utils

class HomeFragment : DataBindingFragment() {
    private lateinit var spinnerScan: SpinnerScan
    private lateinit var layoutScanInfo: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var statusBarView: StatusBarView
    private lateinit var linearScanResultInfo: LinearLayout
    private lateinit var layoutBelow: ConstraintLayout
    private lateinit var layoutFeature: ConstraintLayout
    private lateinit var gridFeature1: RelativeLayout
    private lateinit var gridFeature2: RelativeLayout
    private lateinit var gridFeature3: RelativeLayout
    private lateinit var gridFeature4: RelativeLayout
    private lateinit var textScanInfoUpLeft: TextView
    private lateinit var textScanInfoUpRight: TextView
    private lateinit var textScanInfoDownLeft: TextView
    private lateinit var textThreatsFoundLeft: TextView
    private lateinit var textThreatsFoundRight: TextView
    private lateinit var textFilesScannedLeft: TextView
    private lateinit var textFilesScannedRight: TextView
    private lateinit var textStartTimeLeft: TextView
    private lateinit var textStartTimeRight: TextView
    private lateinit var textScanDurationLeft: TextView
    private lateinit var textScanDurationRight: TextView
    private lateinit var textFeatureTitle: TextView
    private lateinit var textFeatureDesc: TextView
    private lateinit var textWebProtection: TextView
    private lateinit var textRealtimeProtection: TextView
    private lateinit var textWhiteList: TextView
    private lateinit var textAntiKeylogger: TextView

    /**
     * setTheme reads isChecked on these switches, so their state should be set before it runs.
     */
    lateinit var switchWebProtection: SwitchButton
    lateinit var switchRealTimeProtection: SwitchButton
    lateinit var switchAntiKeylogger: SwitchButton

    /**
     * Needs an attached fragment because of requireContext, and every lateinit view bound first,
     * or it throws.
     */
    fun setTheme() {
        val backgroundScanInfo: Int
        val web: Int
        val real: Int
        val anti: Int
        val allow: Int
        val backgroundFeature: Int
        val layoutColor: Int
        val backGroundTitle: Int
        val blackDark = ContextCompat.getColor(requireContext(), R.color.black_dark)
        ContextCompat.getColor(requireContext(), R.color.black_1)
        val indigo = ContextCompat.getColor(requireContext(), R.color.gray_dark_4)
        val belowLayoutColor = ContextCompat.getColor(requireContext(), R.color.below_layout_bg_light)
        val statusBar = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        // Status bar and navigation icon get the same colors in both themes, so they are set
        // before the branch.
        setStatusbarColor(statusBar, statusBarView)
        setNavigationIconColor(Color.WHITE)
        // True selects blackDark backgrounds with white text; false selects white backgrounds with
        // blackDark or black text.
        if (Utils.getAppTheme()) {
            backgroundFeature = blackDark
            backgroundScanInfo = blackDark
            layoutColor = indigo
            backGroundTitle = Color.WHITE
            web = Color.WHITE
            real = Color.WHITE
            anti = Color.WHITE
            allow = Color.WHITE
            spinnerScan.setTheme(true)
        } else {
            backgroundFeature = Color.WHITE
            backgroundScanInfo = Color.WHITE
            layoutColor = belowLayoutColor
            backGroundTitle = Color.BLACK
            web = blackDark
            real = blackDark
            anti = blackDark
            allow = blackDark
            spinnerScan.setTheme(false)
        }

        layoutBelow.setBackgroundColor(layoutColor)
        layoutScanInfo.setBackgroundColor(backgroundScanInfo)

        //scan results start
        textScanInfoUpLeft.setTextColor(backGroundTitle)
        textScanInfoUpRight.setTextColor(backGroundTitle)

        textScanInfoDownLeft.setTextColor(backGroundTitle)

        textThreatsFoundLeft.setTextColor(backGroundTitle)
        textThreatsFoundRight.setTextColor(backGroundTitle)
        textFilesScannedLeft.setTextColor(backGroundTitle)
        textFilesScannedRight.setTextColor(backGroundTitle)
        textStartTimeLeft.setTextColor(backGroundTitle)
        textStartTimeRight.setTextColor(backGroundTitle)
        textScanDurationLeft.setTextColor(backGroundTitle)
        textScanDurationRight.setTextColor(backGroundTitle)
        //scan result end

        gridFeature1.setBackgroundColor(backgroundFeature)
        gridFeature2.setBackgroundColor(backgroundFeature)
        gridFeature3.setBackgroundColor(backgroundFeature)
        gridFeature4.setBackgroundColor(backgroundFeature)
        linearScanResultInfo.setBackgroundColor(backgroundFeature)

        layoutFeature.setBackgroundColor(backgroundFeature)

        textFeatureTitle.setTextColor(backGroundTitle)
        textFeatureDesc.setTextColor(backGroundTitle)

        // Each label is recolored only while its switch is checked, so an unchecked label keeps
        // whatever color it already has, and calling this again does not reset it.
        if (switchWebProtection.isChecked) {
            textWebProtection.setTextColor(web)
        }
        if (switchRealTimeProtection.isChecked) {
            textRealtimeProtection.setTextColor(real)
        }
        if (switchAntiKeylogger.isChecked) {
            textAntiKeylogger.setTextColor(anti)
        }
        textWhiteList.setTextColor(allow)
    }

    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Throws if the toolbar has no navigation icon. BlendModeColorFilter exists only from
            // API 29, so older devices use the PorterDuff overload.
            toolbar.navigationIcon!!.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun setStatusbarColor(color: Int, statusBarView: StatusBarView?) {
        // Does nothing below KitKat or when statusBarView is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Throws unless the fragment is attached to a MainActivity.
                val theActivity = activity as MainActivity
                // Only Lollipop and later also call setLightStatusbarAuto; KitKat just gets the
                // background color.
                theActivity.setLightStatusbarAuto(color)
                statusBarView.setBackgroundColor(color)
            } else statusBarView.setBackgroundColor(color)
        }
    }
}
