package com.fenremex.msecurity.ui.fragment.home

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.gridlayout.widget.GridLayout
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.progressindicatorscan.ProgressIndicatorScan
import com.fenremex.msecurity.common.spinnerscan.SpinnerScan
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.databinding.FragmentHomeBinding
import com.fenremex.msecurity.extension.invisible
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.PermissionUtils
import com.fenremex.msecurity.util.Utils
import java.util.concurrent.TimeUnit
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeFragment : DataBindingFragment() {
  private val viewModel by viewModel<HomeViewModel>()
  private lateinit var binding: FragmentHomeBinding
  private var parentLayout: ConstraintLayout? = null
  private var layoutBelow: ConstraintLayout? = null
  private var imageScan: ImageView? = null
  private var relativeBoxes: ConstraintLayout? = null
  private var completed = false
  private var textScanInfoUpLeft: TextView? = null
  private lateinit var textScanInfoDownLeft: TextView
  private var textScanInfoUpRight: TextView? = null
  private var textScanInfoDownRight: TextView? = null
  private lateinit var imageScanOuterRing: ProgressIndicatorScan
  private lateinit var textScanLeft: TextView
  private lateinit var textScan: TextView
  private var textStartTimeLeft: TextView? = null
  private lateinit var textStartTimeRight: TextView
  private lateinit var buttonStopScan: ImageView
  private lateinit var spinnerScan: SpinnerScan
  private var statusBarView: StatusBarView? = null
  private var layoutScanInfo: RelativeLayout? = null
  private var toolbar: Toolbar? = null
  private var scanType = 0
  private var textThreatsFoundLeft: TextView? = null
  private var textThreatsFoundRight: TextView? = null
  private var textFilesScannedLeft: TextView? = null
  private var textFilesScannedRight: TextView? = null
  private var textScanDurationLeft: TextView? = null
  private var textScanDurationRight: TextView? = null
  private var gridFeatures: GridLayout? = null
  private var gridFeature1: RelativeLayout? = null
  private var gridFeature2: RelativeLayout? = null
  private var gridFeature3: RelativeLayout? = null
  private var gridFeature4: RelativeLayout? = null
  private var divider: FrameLayout? = null
  private var linearScanResultInfo: LinearLayout? = null
  private var layoutScanText: FrameLayout? = null
  private var upperLayout: ConstraintLayout? = null
  private var layoutFeature: ConstraintLayout? = null
  private var scanDuration = 0L
  private var engineInstance: Engine? = null
  private var permissionListener: PermissionUtils.OnPermissionListener? = null
  private var textFeatureTitle: TextView? = null
  private var textFeatureDesc: TextView? = null
  private var textRecommended: TextView? = null
  private var textWhiteList: TextView? = null
  private var lastScannedApp: String? = null
  private var handlerRefresh: Handler? = null
  private var handlerRefreshInner: Handler? = null
  private var handlerDot: Handler? = null
  private var handlerFinish: Handler? = null
  private var runnableRefresh: Runnable? = null
  private var runnableDot: Runnable? = null
  private var runnableFinish: Runnable? = null
  private var service: ScanService.ScanBinder? = null
  private var bound = false
  private var serviceConnection: ServiceConnection? = null
  private var refreshInterval = 0
  private var threatListActivityOpened = false
  private var buttonAction: Button? = null
  private var buttonGridWhitelist: Button? = null
  private lateinit var buttonGridAntiKeyloggerUpgrade: Button
  private lateinit var buttonGridRealtimeProtectionUpgrade: Button
  private lateinit var textRealtimeProtection: TextView
  private lateinit var textWebProtection: TextView
  private lateinit var textAntiKeylogger: TextView
  lateinit var switchWebProtection: SwitchButton
  lateinit var switchRealTimeProtection: SwitchButton
  lateinit var switchAntiKeylogger: SwitchButton

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    binding = DataBindingUtil.inflate(
      inflater,
      R.layout.fragment_home, container, false
    )
    setHasOptionsMenu(true)
    // setViews() has to run before the steps below, because they read lateinit view fields such as
    // textScanLeft, and reading one before it is assigned throws.
    setViews()
    setLastScanInfo()
    setDeviceStatus()
    setEngine()
    handleOnGoingScanProgressBar()
    setConnection()
    // This only acts when service already holds a binder. It then drops a binding whose scan has
    // finished and clears bound, so a later bind can happen.
    if (service != null && !service!!.getIsRunning()) {
      if (serviceConnection != null) {
        Utils.getApplicationContext().unbindService(serviceConnection!!)
      }
      bound = false
    }
    (activity as MainActivity).checkPremiumChange()
    return binding.root
  }

  private fun handleOnGoingScanProgressBar() {
    if (!isScanServiceRunning()){
      displayStartScanViews()
    } else {
      // While the scan service runs, this waits 400 ms before checking textScanLeft. If it is
      // still hidden by then, the start-scan views are restored.
      Handler().postDelayed({
        if (!(textScanLeft.visibility == View.VISIBLE)){
          displayStartScanViews()
        }
      }, 400)
    }
  }

  private fun isScanServiceRunning(): Boolean {
    val manager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Integer.MAX_VALUE puts no cap on the list. On newer Android versions only this app's own
    // services are returned, which is enough to find ScanService.
    val runningServices = manager.getRunningServices(Integer.MAX_VALUE)
    // A null list counts as "not running".
    return runningServices?.map { it.service.className }?.contains(ScanService::class.java.name) ?: false
  }

  private fun displayStartScanViews(){
    textScan.visible()
    buttonStopScan.invisible()
    textScanLeft.visible()
  }

  private fun setConnection() {
    refreshInterval = resources.getInteger(R.integer.scan_ui_refresh_interval)
    lastScannedApp = ""
    serviceConnection = ScanServiceConnection()
    if (!bound && serviceConnection != null) {
      // Flag 0 omits BIND_AUTO_CREATE, so this bind never starts ScanService; it only connects if
      // a scan is already running.
      Utils.getApplicationContext().bindService(
        Intent(requireContext(), ScanService::class.java), serviceConnection!!, 0
      )
    }
  }

  private fun startRefresh() {
    // The non-null handlerRefresh makes repeat calls no-ops, so only one RefreshTask is ever
    // posted, after refreshInterval milliseconds.
    if (handlerRefresh == null) {
      handlerRefresh = Handler()
      if (handlerRefreshInner == null) {
        handlerRefreshInner = Handler()
      }
      runnableRefresh = RefreshTask()
      handlerRefresh?.postDelayed(runnableRefresh!!, refreshInterval.toLong())
    }
  }

  override fun onResume() {
    super.onResume()
    // Rebinding on every resume reconnects to a scan started while the fragment was away. Because
    // of flag 0, nothing connects when no scan is running.
    if (!bound && serviceConnection != null) {
      Utils.getApplicationContext().bindService(
        Intent(requireContext(), ScanService::class.java), serviceConnection!!, 0
      )
    }
    if (service != null && !service!!.getIsRunning()) {
      if (serviceConnection != null) {
        Utils.getApplicationContext().unbindService(serviceConnection!!)
      }
      bound = false
    }
    // After returning from the threat list, the main screen and the bottom feature are rebuilt
    // once, and the flag is cleared so later resumes skip this.
    if (threatListActivityOpened) {
      switchMainScreen()
      initializeBottomFeature()
      threatListActivityOpened = false
    }
  }

  private fun setDeviceStatus() {
    val millis = System.currentTimeMillis()
    val scanTime = Utils.getLong("scan_time", 0L)
    // For example, a resource value of 7 gives 7 × 86,400,000 = 604,800,000 ms.
    val scanResultExpirationTime =
      TimeUnit.DAYS.toMillis(
        resources.getInteger(R.integer.scan_result_expiration).toLong()
      )
    // A scan_time of 0 means no scan has been recorded, which shows the warning.
    if (scanTime == 0L) {
      textScanLeft.text = getString(R.string.device_status_warning)
    } else {
      val threatCount = Utils.getLong("threats_left", 0L)
      if (threatCount == 0L) {
        // A clean result older than the expiration window also shows the warning. A result with
        // threats left stays shown regardless of its age.
        if (millis - scanTime > scanResultExpirationTime) {
          textScanLeft.text = getString(R.string.device_status_warning)
        } else {
          setTextScanLeftSpannable(true, true)
        }
      } else {
        setTextScanLeftSpannable(true, false)
        // A count of exactly 1 picks the singular string. Any other count picks the plural form.
        val infoText = if (threatCount == 1L) {
          resources.getString(R.string.threat_count)
        } else {
          resources.getString(R.string.threat_counts)
        }
        textScanInfoDownLeft.text = String.format(infoText, threatCount.toString())
      }
    }
  }

  private fun setEngine() {
    try {
      engineInstance = AvEngine.getInstance()
    } catch (e: Exception) {
      e.printStackTrace()
      // A failed engine creation is rethrown, so the fragment cannot be created without an engine.
      throw RuntimeException("Fatal error: Engine couldn't be created.")
    }
  }
}
