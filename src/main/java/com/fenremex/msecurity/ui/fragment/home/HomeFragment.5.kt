package com.fenremex.msecurity.ui.fragment.home

import android.content.Intent
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.gridlayout.widget.GridLayout
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.progressindicatorscan.ProgressIndicatorScan
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.invisible
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Utils
import java.io.File
import java.util.ArrayList

/**
 * Home screen that switches between the idle main view and a finished scan's result view, driven
 * by a bound ScanService.
 */
class HomeFragment : DataBindingFragment() {
    private var service: ScanService.ScanBinder? = null
    private var threatListActivityOpened: Boolean = false

    private var scanDuration: Long = 0

    private var completed: Boolean = false

    private fun startFolderScan(folder: File) {
        startScanTextDot()
        val intent = Intent(context, ScanService::class.java)
        // Type 4 marks a folder scan; the service gets the folder to scan from the path extra
        // below.
        intent.putExtra("scan_type", 4)
        intent.putExtra("scan_folder_path", folder.absolutePath)
        activity?.startService(intent)
    }

    private fun switchMainScreen() {
        val threatsLeft = Utils.getLong("threats_left", 0L)

        // Status bar colour can only be set on API 21 and up, and the activity is null once the
        // fragment is detached.
        if (Build.VERSION.SDK_INT >= 21 && activity != null) {
            val window = (activity as MainActivity?)!!.window
            window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        }

        upperLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.home_upper_background_color))

        // Any stored threats left keep the warning text; zero switches to the "no issues" line.
        if (threatsLeft > 0) {
            setTextScanLeftSpannable(false, false)
        } else {
            setTextScanLeftSpannable(false, true)
            textScanInfoDownLeft.text = getString(R.string.no_issues)
        }

        divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divider_color))
        textScan.visible()
        buttonStopScan.invisible()
        imageScanOuterRing.visible()
        imageScan.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.button_scan_circle))
        textScan.text = getString(R.string.scan_upper)
        gridFeatures.visible()
        linearScanResultInfo.gone()
        textScanInfoDownRight.gone()
        textScanInfoUpLeft.text = getString(R.string.last_scanned)
        setLastScanInfo()
        setDeviceStatus()
        // The main screen shows no result, so the completed flag is cleared here.
        completed = false
        setConnection()
    }

    private fun showScanResult() {
        // Showing a result needs a bound service; with none this throws before any view is
        // changed.
        val threatsFound: Long = service?.threatsFound ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Long")
        // Saved so that switchMainScreen later shows the stored count, and "no issues" only when
        // it is zero.
        Utils.setLong("threats_left", threatsFound)
        initializeBottomFeature()
        if (threatsFound > 0L) {
            textScanInfoDownRight.text = getString(R.string.text_scan_info_down_right_not_safe)
            textScanInfoDownRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.scan_result_not_safe_background_end_color))
            if (Build.VERSION.SDK_INT >= 21 && activity != null) {
                val window = (activity as MainActivity?)!!.window
                window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.scan_result_not_safe_background_start_color)
            }
            upperLayout.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_scan_result_not_safe)
            imageScan.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.scan_result_not_safe))
            setTextScanLeftSpannable(true, false)
            // The threat list opens only when threats were found; this also sets
            // threatListActivityOpened.
            startThreatListActivity()
        } else {
            textScanInfoDownRight.text = getString(R.string.text_scan_info_down_right)
            textScanInfoDownRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.scan_result_background_end_color))
            if (Build.VERSION.SDK_INT >= 21 && activity != null) {
                val window = (activity as MainActivity?)!!.window
                window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.scan_result_background_start_color)
            }
            upperLayout.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_scan_result)
            imageScan.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.scan_result_ok))
            setTextScanLeftSpannable(true, true)
        }
        divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray))
        textScan.invisible()
        buttonStopScan.invisible()
        imageScanOuterRing.gone()
        gridFeatures.gone()
        linearScanResultInfo.visible()
        textScanInfoDownRight.visible()
        textScanInfoUpLeft.text = getString(R.string.scan_type)
        // Shows no scan type text when no service is bound.
        textScanInfoUpRight.text = if (service != null) service!!.scanTypeAsString else null
        textScanInfoDownLeft.text = getString(R.string.result)
        // Style 1 is bold, keeping the current font family.
        textScanInfoDownLeft.setTypeface(textScanInfoDownLeft.typeface, 1)
        textThreatsFoundRight.text = threatsFound.toString()
        textFilesScannedRight.text = service!!.scannedFileCount.toString()
        textScanDurationRight.text = Utils.formatTime(requireContext().applicationContext, scanDuration)
    }

    private fun startThreatListActivity() {
        val intent = Intent(requireActivity(), ThreatListActivity::class.java)
        // Brings an existing threat list screen to the front instead of stacking a second copy on
        // each result.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("scan", service?.scanType)
        intent.putExtra("scan_id", service?.scanId)
        intent.putExtra("scan_type", service?.scanTypeAsString)
        intent.putExtra("app_info", service?.currentAppInfo)
        intent.putExtra("threats_found", service?.threatsFound)
        intent.putExtra("files_scanned", service?.scannedFileCount)
        intent.putExtra("scan_starttime", service?.startTime)
        intent.putExtra("scan_duration", scanDuration)
        // The date is taken when the list opens, not from the scan's start time sent above.
        intent.putExtra("scan_date", Utils.formatDate(Utils.getApplicationContext(), System.currentTimeMillis(), false))
        startActivity(intent)
        threatListActivityOpened = true
    }

    private fun centerToolbarTitle() {
        val title: CharSequence? = toolbar.title
        // Capacity 1, since only the first matching view is used.
        val outViews = ArrayList<View>(1)
        // Locate the toolbar's title view by its text so it can be stretched and centered
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT)
        // Nothing matches when the title is empty or absent; the toolbar is then left as it is.
        if (!outViews.isEmpty()) {
            val titleTextView = outViews[0] as TextView
            titleTextView.gravity = Gravity.CENTER
            // This cast holds only while the title view is a direct child of the toolbar.
            val params = titleTextView.layoutParams as Toolbar.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    private lateinit var divider: FrameLayout

    private lateinit var imageScan: ImageView

    private lateinit var toolbar: Toolbar
    private lateinit var upperLayout: ConstraintLayout
    private lateinit var textScan: TextView
    private lateinit var textScanInfoUpLeft: TextView
    private lateinit var textScanInfoUpRight: TextView
    private lateinit var textScanDurationRight: TextView
    private lateinit var buttonStopScan: ImageView
    private lateinit var imageScanOuterRing: ProgressIndicatorScan
    private lateinit var gridFeatures: GridLayout
    private lateinit var textScanInfoDownLeft: TextView
    private lateinit var textScanInfoDownRight: TextView
    private lateinit var linearScanResultInfo: LinearLayout
    private lateinit var textThreatsFoundRight: TextView
    private lateinit var textFilesScannedRight: TextView
}
