/*
 * Runs the home screen of the scanner: it shows the idle view with protection switches, last-scan
 * info and one bottom feature card, starts ScanService with an Intent extra naming the scan type,
 * and shows either progress or a finished scan's result. The fragment binds to ScanService through
 * the application context with flags 0, so binding never creates the service and a connection
 * arrives only while a scan service exists. Once connected, RefreshTask polls the binder on a
 * Handler every refreshInterval milliseconds and updates the ring and text. When the binder
 * reports COMPLETED, FinishTask shows the result, or returns to the idle view after an abort, then
 * unbinds, stops the service and clears the handlers. The flags bound, completed and aborted, the
 * service binder and the handler and runnable pairs are shared by all these steps, and setViews
 * must run before any method that touches the lateinit views.
 */
package com.fenremex.msecurity.ui.fragment.home

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.gridlayout.widget.GridLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItems
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.common.progressindicatorscan.ProgressIndicatorScan
import com.fenremex.msecurity.common.spinnerscan.OnSpinnerItemSelectedListener
import com.fenremex.msecurity.common.spinnerscan.SpinnerScan
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.databinding.FragmentHomeBinding
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.invisible
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.model.BottomFeature
import com.fenremex.msecurity.repository.StorageRepository
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.service.core.scan.Scan
import com.fenremex.msecurity.service.core.engine.AvEngine
import com.fenremex.msecurity.service.core.engine.Engine
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.activity.threatlist.ThreatListActivity
import com.fenremex.msecurity.ui.activity.whitelist.WhiteListEntryActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.DensityUtil
import com.fenremex.msecurity.util.PermissionUtils
import com.fenremex.msecurity.util.Utils
import java.io.File
import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import zms.billing.BillingManager
import zms.billing.utils.LicenseUtils

/**
 * Home screen fragment that shows a single bottom feature card chosen from the stored scan
 * results, the license state and the protection switches. It can also abort a running scan through
 * the bound ScanService.
 *
 * Home screen that switches between the idle main view and a finished scan's result view, driven
 * by a bound ScanService.
 */
class HomeFragment : DataBindingFragment() {
  private val viewModel by viewModel<HomeViewModel>()
  private lateinit var binding: FragmentHomeBinding
  private lateinit var parentLayout: ConstraintLayout
  private lateinit var layoutBelow: ConstraintLayout
  private lateinit var imageScan: ImageView
  private lateinit var relativeBoxes: ConstraintLayout
  /**
   * Set when RefreshTask first sees COMPLETED, so FinishTask is queued only once per scan.
   * switchMainScreen clears it, and onServiceConnected starts polling only while it is false.
   */
  private var completed = false
  // Set by stopScan: FinishTask then goes back to the main screen instead of showing a result.
  private var aborted = false
  private lateinit var textScanInfoUpLeft: TextView
  private lateinit var textScanInfoDownLeft: TextView
  private lateinit var textScanInfoUpRight: TextView
  private lateinit var textScanInfoDownRight: TextView
  private lateinit var imageScanOuterRing: ProgressIndicatorScan
  private lateinit var textScanLeft: TextView
  private lateinit var textScan: TextView
  private lateinit var textStartTimeLeft: TextView
  private lateinit var textStartTimeRight: TextView
  private lateinit var buttonStopScan: ImageView
  private lateinit var spinnerScan: SpinnerScan
  private lateinit var statusBarView: StatusBarView
  private lateinit var layoutScanInfo: RelativeLayout
  private lateinit var toolbar: Toolbar
  // 0 = fast scan, 1 = full scan, 4 = folder scan
  private var scanType = Scan.FAST_SCAN
  private lateinit var textThreatsFoundLeft: TextView
  private lateinit var textThreatsFoundRight: TextView
  private lateinit var textFilesScannedLeft: TextView
  private lateinit var textFilesScannedRight: TextView
  private lateinit var textScanDurationLeft: TextView
  private lateinit var textScanDurationRight: TextView
  private lateinit var gridFeatures: GridLayout
  private lateinit var gridFeature1: RelativeLayout
  private lateinit var gridFeature2: RelativeLayout
  private lateinit var gridFeature3: RelativeLayout
  private lateinit var gridFeature4: RelativeLayout
  private lateinit var divider: FrameLayout
  private lateinit var linearScanResultInfo: LinearLayout
  private lateinit var layoutScanText: FrameLayout
  private lateinit var upperLayout: ConstraintLayout
  private lateinit var layoutFeature: ConstraintLayout
  /**
   * Milliseconds between the service's stop and start times, computed by FinishTask with a floor
   * of 1000. It is shown in the result view and passed to ThreatListActivity.
   */
  private var scanDuration = 0L
  /**
   * Filled by setEngine during onCreateView.
   */
  private var engineInstance: Engine? = null
  /**
   * Built on the first folder-scan request and kept, so later requests reuse the same listener
   * object.
   */
  private var permissionListener: PermissionUtils.OnPermissionListener? = null
  private lateinit var textFeatureTitle: TextView
  private lateinit var textFeatureDesc: TextView
  private lateinit var textRecommended: TextView
  private lateinit var textWhiteList: TextView
  /**
   * sourceDir of the app whose name was last written into textScanLeft. RefreshTask compares the
   * current app against it, ignoring case, so the text is rewritten only when the scanned app
   * changes. setConnection resets it to an empty string.
   */
  private var lastScannedApp: String? = null
  /**
   * handlerRefresh posts the first RefreshTask, and handlerRefreshInner carries its reposts and
   * the queued FinishTask. handlerDot drives the dot animation, and handlerFinish reposts
   * FinishTask while unbound. Each handler is paired with the runnable field below it, and
   * onDestroyView and FinishTask remove these callbacks.
   */
  private var handlerRefresh: Handler? = null
  private var handlerRefreshInner: Handler? = null
  private var handlerDot: Handler? = null
  private var handlerFinish: Handler? = null
  private var runnableRefresh: Runnable? = null
  private var runnableDot: Runnable? = null
  private var runnableFinish: Runnable? = null
  /**
   * Binder obtained in onServiceConnected. It is cleared when FinishTask unbinds or when
   * onDestroyView runs.
   */
  private var service: ScanService.ScanBinder? = null
  /**
   * True from onServiceConnected until unbinding. While it is true, a tap on the scan image asks
   * to abort. While it is false, RefreshTask stops polling and FinishTask keeps waiting.
   */
  private var bound = false
  private var serviceConnection: ServiceConnection? = null
  /**
   * Polling period in milliseconds. It stays 500 until setConnection reads the integer resource.
   */
  private var refreshInterval: Int = 500
  /**
   * Set when ThreatListActivity is started. onResume then restores the idle view, rebuilds the
   * card and clears the flag.
   */
  private var threatListActivityOpened = false
  private lateinit var buttonAction: Button
  private lateinit var buttonGridWhitelist: Button
  /**
   * These are internal and are checked with isInitialized in handleLicenseSuccess and
   * unsetPremiumViews, because those methods can be called before setViews has assigned them.
   */
  internal lateinit var buttonGridAntiKeyloggerUpgrade: Button
  internal lateinit var buttonGridRealtimeProtectionUpgrade: Button
  private lateinit var textRealtimeProtection: TextView
  private lateinit var textWebProtection: TextView
  private lateinit var textAntiKeylogger: TextView
  /**
   * These three switches are not private, so code outside this fragment can reach them.
   * setTheme reads isChecked on these switches, so their state should be set before it runs.
   */
  lateinit var switchWebProtection: SwitchButton
  lateinit var switchRealTimeProtection: SwitchButton
  lateinit var switchAntiKeylogger: SwitchButton

  /**
   * Order matters here. The binding is inflated first because setViews reads it, and setViews
   * assigns the lateinit fields that setLastScanInfo and setDeviceStatus write to. setConnection
   * comes last so the connection callback finds the views ready.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    binding = DataBindingUtil.inflate(
      inflater,
      R.layout.fragment_home, container, false
    )
    // Without this call onCreateOptionsMenu is not invoked, so the settings menu would not appear.
    setHasOptionsMenu(true)
    setViews()
    setLastScanInfo()
    setDeviceStatus()
    setEngine()
    handleOnGoingScanProgressBar()
    setConnection()
    // This unbinds only when a binder is already held and its scan is no longer running, and it
    // marks the fragment as unbound.
    if (service != null && !service!!.getIsRunning()) {
      if (serviceConnection != null) {
        Utils.getApplicationContext().unbindService(serviceConnection!!)
      }
      bound = false
    }
    (activity as MainActivity).checkPremiumChange()
    return binding.root
  }

  /**
   * When no scan service is running, the idle controls are shown at once. When one is running, the
   * method waits 400 ms and shows them only if textScanLeft is still not visible. RefreshTask
   * makes that view visible on its first tick, so a quick connection leaves the scanning controls
   * in place.
   */
  private fun handleOnGoingScanProgressBar() {
    if (!isScanServiceRunning()){
      displayStartScanViews()
    } else {
      Handler().postDelayed({
        if (!(textScanLeft.visibility == View.VISIBLE)){
          displayStartScanViews()
        }
      }, 400)
    }
  }

  /**
   * Lists the running services and compares their class names with ScanService. A null list counts
   * as not running. On newer platform versions this call reports only the caller's own services,
   * which is enough because ScanService belongs to this app.
   */
  private fun isScanServiceRunning(): Boolean {
    val manager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningServices = manager.getRunningServices(Integer.MAX_VALUE)
    return runningServices?.map { it.service.className }?.contains(ScanService::class.java.name) ?: false
  }

  /**
   * Idle layout: the scan label is shown and the stop button is hidden but keeps its space.
   */
  private fun displayStartScanViews(){
    textScan.visible()
    buttonStopScan.invisible()
    textScanLeft.visible()
  }

  /**
   * Creates a new ScanServiceConnection on each call and binds with flags 0. That binding does not
   * start the service; it connects once a started ScanService exists, which begins polling. The
   * application context is used here, so unbinding must use the same context, as onDestroyView and
   * FinishTask do. This method is called from onCreateView and switchMainScreen.
   */
  private fun setConnection() {
    refreshInterval = resources.getInteger(R.integer.scan_ui_refresh_interval)
    lastScannedApp = ""
    serviceConnection = ScanServiceConnection()
    if (!bound && serviceConnection != null) {
      Utils.getApplicationContext().bindService(
        Intent(requireContext(), ScanService::class.java), serviceConnection!!, 0
      )
    }
  }

  /**
   * The null check on handlerRefresh keeps a second connection from starting a parallel polling
   * loop. FinishTask sets both handlers back to null so the next scan can start a new loop. The
   * first tick waits one full interval, and after that RefreshTask reposts itself on
   * handlerRefreshInner.
   */
  private fun startRefresh() {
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
    // Binds again if the fragment is unbound, for example after an unbind in onCreateView or an
    // earlier onResume, so a scan started elsewhere is picked up.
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
    // After the user returns from ThreatListActivity, the result view is replaced by the idle view
    // and the card is rebuilt from the threats_left value, which the threat list may have changed.
    if (threatListActivityOpened) {
      switchMainScreen()
      initializeBottomFeature()
      threatListActivityOpened = false
    }
  }

  /**
   * Sets the device status line from two stored values: scan_time, where 0 means never scanned,
   * and threats_left. The cases are: never scanned gives a warning; no threats but a scan older
   * than the expiration gives a warning; no threats and a recent scan gives the safe text; threats
   * give the not-safe text plus a count. For example, with an expiration of 7 days the limit is
   * 604,800,000 ms, so a clean scan from 8 days ago shows the warning.
   */
  private fun setDeviceStatus() {
    val millis = System.currentTimeMillis()
    val scanTime = Utils.getLong("scan_time", 0L)
    val scanResultExpirationTime =
      TimeUnit.DAYS.toMillis(
        resources.getInteger(R.integer.scan_result_expiration).toLong()
      )
    if (scanTime == 0L) {
      textScanLeft.text = getString(R.string.device_status_warning)
    } else {
      val threatCount = Utils.getLong("threats_left", 0L)
      if (threatCount == 0L) {
        if (millis - scanTime > scanResultExpirationTime) {
          textScanLeft.text = getString(R.string.device_status_warning)
        } else {
          setTextScanLeftSpannable(true, true)
        }
      } else {
        setTextScanLeftSpannable(true, false)
        // Picks the singular string for exactly one threat and the plural string otherwise, then
        // fills in the count as text.
        val infoText = if (threatCount == 1L) {
          resources.getString(R.string.threat_count)
        } else {
          resources.getString(R.string.threat_counts)
        }
        textScanInfoDownLeft.text = String.format(infoText, threatCount.toString())
      }
    }
  }

  /**
   * A failure here is rethrown as a RuntimeException, so view creation stops instead of going on
   * without an engine.
   */
  private fun setEngine() {
    try {
      engineInstance = AvEngine.getInstance()
    } catch (e: Exception) {
      e.printStackTrace()
      throw RuntimeException("Fatal error: Engine couldn't be created.")
    }
  }

    /**
     * Copies the binding's views into the lateinit fields and wires every click and check
     * listener. It must run before any other method that reads these fields. It is public, and it
     * is called from onCreateView.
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

        // When the activity reports web protection as unavailable, the switch is disabled. The
        // tile's click handler below shows a toast in that case instead of toggling.
        if (!getIsWebProtectionAvailable()) {
            switchWebProtection.isEnabled = false
        }
        // The in-progress colour scheme with the safe wording is the starting state.
        // setDeviceStatus, which runs next in onCreateView, may replace this text.
        setTextScanLeftSpannable(false, true)

        toolbar.setTitle(R.string.app_name)
        centerToolbarTitle()
        (activity as MainActivity).setDrawerOptions(toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        }
        // The tap means three different things. If the fragment is bound, a scan is running, so
        // the tap offers to abort it. If it is unbound and the outer ring is hidden, the result
        // view is showing, because showScanResult hides the ring, so the tap returns to the idle
        // view. Otherwise a scan starts according to the spinner index, and any index above 2 does
        // nothing.
        imageScan.setOnClickListener {
            if (bound) {
                abortScan()
            } else {
                if (imageScanOuterRing.visibility != View.VISIBLE) {
                    switchMainScreen()
                } else {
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
        // This runs before the setOnCheckedChangeListener calls below, so restoring the stored
        // states here happens before the handlers set below are in place.
        handleSwitchListeners()
        // hasLicense returning anything other than 0, or a premium flag, unlocks the paid
        // switches. Either branch ends with initializeBottomFeature, because handleLicenseSuccess
        // calls it too.
        if (LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium()) {
            handleLicenseSuccess()
        } else {
            initializeBottomFeature()
        }
        // Tapping the tile toggles its switch, which fires the switch's change listener, the same
        // as tapping the switch itself.
        gridFeature1.setOnClickListener {
            if (getIsWebProtectionAvailable()) {
                switchWebProtection.toggle()
            } else {
                Toast.makeText(requireContext().applicationContext, getString(R.string.web_protection_not_usable),
                        Toast.LENGTH_SHORT).show()
            }
        }
        // Without a license or premium, the real-time and anti-keylogger tiles open
        // PremiumActivity instead of toggling.
        gridFeature2.setOnClickListener {
            if (LicenseUtils.hasLicense() != 0 || LicenseUtils.isPremium()) {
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
        // Any direct click on the web switch shows the not-usable toast, whatever its enabled
        // state.
        switchWebProtection.setOnClickListener { Toast.makeText(Utils.getApplicationContext(), getString(R.string.web_protection_not_usable), Toast.LENGTH_SHORT).show() }
        // Passes the fragment's web switch and the activity's web switch to MainActivity, but only
        // while the fragment is attached. The label turns white in the dark theme and black_dark
        // in the light one, and gray_dark when unchecked. The new state is stored under
        // is_web_protection_switch_checked.
        switchWebProtection.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: SwitchButton, isChecked: Boolean) {
                if (activity != null) {
                    (activity as MainActivity).handleWebProtection(switchWebProtection, (activity as MainActivity).switchWebProtection, isChecked)
                }
                if (isChecked) {
                    if (Utils.getAppTheme()) textWebProtection.setTextColor(Color.WHITE) else textWebProtection.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_dark))
                } else {
                    textWebProtection.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_dark))
                }
                Utils.setBoolean("is_web_protection_switch_checked", isChecked)
            }
        })
        // The activity's switch is passed first and this fragment's second, the reverse of the web
        // protection call. No preference is written here.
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
        // Mirrors the state into the activity's anti-keylogger switch, then stores it through
        // handleAntiKeyLogger, which records true only when pantikeylogger is also set.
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
        initializeSpinnerScan()
        buttonGridWhitelist.setOnClickListener {
            val intent = Intent(requireActivity(), WhiteListEntryActivity::class.java)
            startActivity(intent)
        }
    }

    //region OTHER METHODS
    private fun initializeBottomFeature() {
        val threatsOnDevice = Utils.getLong("threats_left", 0L)

        val feature = if (threatsOnDevice > 0) {
            val icon = if (Utils.getAppTheme()) R.drawable.scan_result_not_safe_dark else R.drawable.scan_result_not_safe
            BottomFeature.Builder()
                .title(getString(R.string.threats_on_device))
                .description(String.format(getString(R.string.threat_count_on_device), threatsOnDevice))
                .icon(icon)
                .action(getString(R.string.fix_all_threats))
                .actionType(BottomFeatureActionType.FIX_THREATS)
                .build()
        } else if (LicenseUtils.hasLicense() == 0 && BillingManager.isUserPremium().not()) {
            BottomFeature.Builder()
                .title(getString(R.string.title_activity_premium))
                .description(getString(R.string.bottom_feature_premium_desc))
                .recommended(getString(R.string.recommended_action))
                .icon(R.drawable.upgrade)
                .action(getString(R.string.upgrade))
                .actionType(BottomFeatureActionType.PREMIUM)
                .build()
        } else {
            // now randomly select bottom card
            val features = mutableListOf<BottomFeature>()

            // add rate card
            features.add(
                BottomFeature.Builder()
                    .title(getString(R.string.rate))
                    .description(getString(R.string.rate_question))
                    .recommended(getString(R.string.recommended))
                    .icon(R.drawable.baseline_info_black_36)
                    .action(getString(R.string.rate))
                    .actionType(BottomFeatureActionType.RATE)
                    .build()
            )

            // add feedback card
            features.add(
                BottomFeature.Builder()
                    .title(getString(R.string.feedback))
                    .description(getString(R.string.feedback_hint))
                    .recommended(getString(R.string.recommended))
                    .icon(R.drawable.baseline_feedback_black_36)
                    .action(getString(R.string.send_feedback))
                    .actionType(BottomFeatureActionType.FEEDBACK)
                    .build()
            )

            // add blog card
            features.add(
                BottomFeature.Builder()
                    .title(getString(R.string.blog))
                    .description(getString(R.string.bottom_feature_blog_desc))
                    .recommended(getString(R.string.recommended))
                    .icon(R.drawable.baseline_info_black_36)
                    .action(getString(R.string.visit))
                    .actionType(BottomFeatureActionType.CHECK_BLOG)
                    .build()
            )

            // add website card
            features.add(
                BottomFeature.Builder()
                    .title(getString(R.string.website))
                    .description(getString(R.string.bottom_feature_website_desc))
                    .recommended(getString(R.string.recommended))
                    .icon(R.drawable.fenremex_logo_2)
                    .action(getString(R.string.visit))
                    .actionType(BottomFeatureActionType.CHECK_WEBSITE)
                    .build()
            )

            // The real-time card is offered only when the feature is off and the prealtime flag is
            // set. The anti-keylogger card below follows the same rule with pantikeylogger.
            if (Utils.getBoolean("realtime_protection", false).not() && Utils.getBoolean("prealtime", false)) {
                features.add(
                    BottomFeature.Builder()
                        .title(getString(R.string.title_real_time_protection))
                        .description(getString(R.string.premium_real_time_context))
                        .recommended(getString(R.string.recommended_action))
                        .icon(R.drawable.ic_realtime)
                        .action(getString(R.string.enable))
                        .actionType(BottomFeatureActionType.ENABLE_REAL_TIME)
                        .build()
                )
            }

            if (Utils.getBoolean("anti_keylogger", false).not() && Utils.getBoolean("pantikeylogger", false)) {
                features.add(
                    BottomFeature.Builder()
                        .title(getString(R.string.title_anti_keylogger))
                        .description(getString(R.string.premium_anti_keylogger_context))
                        .recommended(getString(R.string.recommended_action))
                        .icon(R.drawable.ic_antikeylogger)
                        .action(getString(R.string.enable))
                        .actionType(BottomFeatureActionType.ENABLE_ANTI_KEYLOGGER)
                        .build()
                )
            }

            if (Utils.getBoolean("web_protection", false).not()) {
                features.add(
                    BottomFeature.Builder()
                        .title(getString(R.string.title_web_protection))
                        .description(getString(R.string.web_protection_context))
                        .recommended(getString(R.string.recommended_action))
                        .icon(R.drawable.ic_automaticupdates)
                        .action(getString(R.string.enable))
                        .actionType(BottomFeatureActionType.ENABLE_WEB_PROTECTION)
                        .build()
                )
            }

            // Uniform index over the list, which always holds at least the four fixed cards. For
            // example, with real-time off and prealtime set, anti-keylogger on and web protection
            // off, there are 6 cards and each has a 1 in 6 chance.
            features[(0..(features.size - 1)).random()]
        }

        // Only non-null fields overwrite the views. A card built without a recommended text, such
        // as the fix-threats card, leaves whatever text textRecommended already holds.
        if (feature.title != null) {
            textFeatureTitle.text = feature.title
        }

        if (feature.description != null) {
            textFeatureDesc.text = feature.description
        }

        if (feature.recommended != null) {
            textRecommended.text = feature.recommended
        }

        // Glide loads the drawable resource with a circle crop into the card's icon view.
        if (feature.icon != null ) {
            Glide.with(requireContext())
                .load(feature.icon)
                .apply(RequestOptions.circleCropTransform())
                .fitCenter().into(binding.imageFeatureIcon)
        }

        if (feature.action != null) {
            buttonAction.text = feature.action
        }

        // handleActions replaces the button's click listener, so only the action of the card shown
        // last runs.
        if (feature.actionType != null) {
            handleActions(feature.actionType)
        }
    }

    /**
     * The enable actions toggle the matching switch, which runs that switch's change listener and
     * its side effects, and then draw a new card. FIX_THREATS opens the threat list, which is also
     * reached from showScanResult. RATE, FEEDBACK and PREMIUM hand off to Utils, MainActivity and
     * PremiumActivity.
     */
    private fun handleActions(actionType: BottomFeatureActionType) {
        buttonAction.setOnClickListener {
            when (actionType) {
                BottomFeatureActionType.RATE -> Utils.rateAppOnGooglePlay(requireContext())
                BottomFeatureActionType.FEEDBACK -> {
                    (activity as MainActivity).displayFeedbackDialog()
                }
                // Both web actions open a fixed address through openWebsite.
                BottomFeatureActionType.CHECK_BLOG -> openWebsite("https://blog.vendor.example")
                BottomFeatureActionType.CHECK_WEBSITE -> openWebsite("https://www.vendor.example")
                BottomFeatureActionType.ENABLE_WEB_PROTECTION -> {
                    switchWebProtection.toggle()
                    initializeBottomFeature()
                }
                BottomFeatureActionType.ENABLE_ANTI_KEYLOGGER -> {
                    switchAntiKeylogger.toggle()
                    initializeBottomFeature()
                }
                BottomFeatureActionType.ENABLE_REAL_TIME -> {
                    switchRealTimeProtection.toggle()
                    initializeBottomFeature()
                }
                BottomFeatureActionType.PREMIUM -> startPremiumActivity()
                BottomFeatureActionType.FIX_THREATS -> {
                    startThreatListActivity()
                }
            }
        }
    }

    /**
     * Opens the address with an ACTION_VIEW Intent, leaving the choice of app to the system.
     */
    private fun openWebsite(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Returns false while the fragment is detached. In that case setViews disables the switch and
     * tile taps only show the toast.
     */
    private fun getIsWebProtectionAvailable(): Boolean {
        if (activity != null) {
            return (activity as MainActivity).isWebProtectionAvailable
        }

        return false
    }

    /**
     * Confirmation before aborting: the negative button only closes the dialog, and the positive
     * button calls stopScan.
     */
    private fun abortScan() {
        MaterialDialog(requireContext()).apply {
            message(R.string.abort_scan_question)
            negativeButton(R.string.continue_scanning)
            positiveButton(R.string.abort_scan) {
                stopScan()
            }
        }.show()
    }

    /**
     * Acts only while bound. It asks the service to abort and sets aborted, so the FinishTask that
     * follows goes back to the idle view without showing a result. It also logs an Abort event
     * with the scan ID, the scan name and the source BackBtn.
     */
    private fun stopScan() {
        if (bound) {
            service?.abortScan()
            aborted = true
            App.sendEvent("ScanJobService", "Abort", Bundle().apply {
                putString("ScanID", service!!.scanId)
                putString("ScanName", getScanName())
                putString("Source", "BackBtn")
            })
        }
    }

    /**
     * Maps the binder's scan type to a label for the event. A missing binder gives "NULL" and an
     * unlisted type gives "Unknown".
     */
    private fun getScanName(): String {
        return if (service == null)
            "NULL"
        else
            when (service!!.scanType) {
                Scan.FAST_SCAN -> "FastScan"
                Scan.FULL_SCAN -> "FullScan"
                Scan.SINGLE_SCAN -> "SingleScan"
                Scan.AUTO_SCAN -> "AutoScan"
                Scan.FOLDER_SCAN -> "FolderScan"
                else -> "Unknown"
            }
    }



    //endregion

    fun handlePermissionsAndStartFullScan() {
        // Below API 23, storage permissions are granted at install, so the full scan starts
        // directly. From API 23 on, the scan starts at once only when both read and write are
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startFullScan()
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // The result goes to the activity's permission callback with
                // PERMISSION_CODE_READ_EXTERNAL_STORAGE. This method does not start the full scan
                // after a grant.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), Constants.PERMISSION_CODE_READ_EXTERNAL_STORAGE
                )
            } else {
                MaterialDialog(requireActivity()).apply {
                    title(R.string.permission_title)
                    message(R.string.permission_text)
                    positiveButton(R.string.permission_title) {
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), Constants.PERMISSION_CODE_READ_EXTERNAL_STORAGE
                        )
                    }
                    // Declining falls back to a fast scan and moves the spinner to its first
                    // entry. That selection change is also stored through the spinner listener.
                    negativeButton(R.string.permission_negative_button) {
                        spinnerScan.setSelectedIndex(0)
                        startFastScan()
                    }
                }.show()
            }
        } else {
            startFullScan()
        }
    }

    /**
     * Below API 23 the storage chooser opens straight away. Otherwise the permission check goes
     * through PermissionUtils with a listener created once. A grant that includes
     * READ_EXTERNAL_STORAGE opens the chooser, a rationale case shows a long toast, and a denial
     * does nothing.
     */
    private fun handlePermissionsAndStartFolderScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            displayStorageChooserDialog()
        } else if (permissionListener == null) {
            permissionListener = object : PermissionUtils.OnPermissionListener {
                override fun onPermissionGranted(permissions: Array<String>) {
                    for (permission: String in permissions) {
                        if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                            displayStorageChooserDialog()
                            break
                        }
                    }

                }

                override fun onShouldShowRequestPermissionRationale(permissions: Array<String>) {
                    Toast.makeText(
                        Utils.getApplicationContext(),
                        getString(R.string.denied_read_write_permissions_on_sd_card),
                        Toast.LENGTH_LONG
                    ).show()
                }

                override fun onPermissionDenied(permissions: Array<String>) {}
            }
        }
        PermissionUtils.checkPermissions(
            requireActivity(),
            permissionListener,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    private fun displayStorageChooserDialog() {
        // The repository is resolved lazily through Koin on first use, inside this method.
        val storageRepo: StorageRepository by inject()
        // Each call works on the current list of storage roots as absolute paths. Several roots
        // ask the user to pick one, a single root goes straight to the folder chooser, and none
        // shows a toast.
        val list: List<String> = storageRepo.getAvailableStorageDirs()
            .map { it.absolutePath }
        if (list.isNotEmpty()) {
            if (list.size > 1) {
                MaterialDialog(requireContext()).apply {
                    title(R.string.choose_root_folder)
                    negativeButton(R.string.cancel) { }
                    // The chosen index selects the root path. The list dialog is dismissed by hand
                    // after the folder chooser is opened.
                    listItems(items = list) { dialog, index, _ ->
                        displayFolderChooserDialog(File(list[index]))
                        dialog.dismiss()
                    }
                }.show()
            } else {
                val startPath = list[0]
                displayFolderChooserDialog(File(startPath))
            }
        } else {
            Toast.makeText(
                requireContext(), getString(R.string.no_folder_found_to_scan),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun displayFolderChooserDialog(folder: File) {
        // Only directories are listed, and the callback waits for the positive button, so tapping
        // a folder only navigates into it.
        val folderFilter: (File) -> Boolean = { it.isDirectory }
        MaterialDialog(requireActivity()).apply {
            folderChooser(
                context = requireActivity(),
                initialDirectory = folder,
                filter = folderFilter,
                waitForPositiveButton = true
            ) { _, file ->
                startFolderScan(File(file.absolutePath))
            }
            negativeButton(R.string.cancel) { }
        }.show()
    }

    private fun startPremiumActivity() {
        startActivity(Intent(context, PremiumActivity::class.java))
    }

    /**
     * Fills the spinner with the three scan names in the order of the index switch in setViews,
     * and restores the last choice from spinner_scan_index, which defaults to 0. Each selection is
     * mapped to scanType and stored. The start click in setViews reads selectedIndex directly.
     */
    private fun initializeSpinnerScan() {
        val listScanText =
            LinkedList(listOf(getString(R.string.fast_scan), getString(R.string.full_scan), getString(R.string.folder_scan)))
        spinnerScan.run {
            setNight(Utils.getAppTheme())
            attachDataSource(listScanText)
            val lastSelectIndex = Utils.getInt("spinner_scan_index", 0)
            setSelectedIndex(lastSelectIndex)
            setOnSpinnerItemSelectedListener(object : OnSpinnerItemSelectedListener {
                override fun onItemSelected(
                    parent: SpinnerScan,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    scanType = when (position) {
                        0 -> Scan.FAST_SCAN
                        1 -> Scan.FULL_SCAN
                        2 -> Scan.FOLDER_SCAN
                        else -> Scan.FAST_SCAN
                    }
                    Utils.setInt("spinner_scan_index", position)
                }
            })
        }
    }

    /**
     * Shows the preparing text for the chosen scan, then every 1000 ms adds a dot, up to three,
     * and then starts again. The text cycles through "X", "X.", "X..", "X...", "X" over four
     * seconds. RefreshTask stops the cycle once a scanned app's name can be shown, and FinishTask
     * and onDestroyView stop it too. Each call creates a new handlerDot.
     */
    private fun startScanTextDot() {
        val textWhenScanning = String.format(
            getString(R.string.preparing_scan),
            spinnerScan.getCurrentChosenText()
        )
        textScanLeft.text = textWhenScanning
        var indexDot = 0

        handlerDot = Handler()
        var newText = textWhenScanning
        runnableDot = Runnable {
            if (indexDot >= 3) {
                indexDot = 0
                newText = textWhenScanning
                textScanLeft.text = newText
            } else {
                newText = "$newText."
                textScanLeft.text = newText
                indexDot++
            }

            handlerDot?.postDelayed(runnableDot!!, 1000)
        }
        handlerDot?.postDelayed(runnableDot!!, 1000)
    }

    /**
     * Joins the fixed left text with the safe or not-safe right text. The right part is coloured
     * white once a scan has finished, for example on the coloured result background, and in the
     * indicator colour otherwise.
     */
    private fun setTextScanLeftSpannable(isFinished: Boolean, isSafe: Boolean) {
        val textScanLeftLeft = getString(R.string.text_scan_left)
        val textScanLeftRight = if (isSafe) {
            getString(R.string.text_scan_right_safe)
        } else getString(R.string.text_scan_right_not_safe)
        val rightColorRes: Int = if (isFinished) R.color.white else R.color.bottom_nav_view_indicator

        val spannable = SpannableString(textScanLeftLeft + textScanLeftRight)
        val rightColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                requireContext(),
                rightColorRes
            )
        )
        // The span covers only the right-hand part, from the end of the left text to the end, so the
        // left text keeps the view's own colour.
        spannable.setSpan(rightColorSpan, textScanLeftLeft.length, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        textScanLeft.text = spannable
    }

    /**
     * Restores the switches from the stored preferences. Web protection counts as on when it is
     * either enabled or paused. Only labels of checked switches are recoloured here; unchecked
     * labels keep their current colour. If web protection is on or paused, the activity is told to
     * apply it.
     */
    private fun handleSwitchListeners() {
        val wpState = Utils.getBoolean("web_protection", false)
        val wpPaused = Utils.getBoolean("wp_paused", false)
        val rpState = Utils.getBoolean("realtime_protection", false)
        val akState = Utils.getBoolean("anti_keylogger", false)

        switchRealTimeProtection.isChecked = rpState
        // keylogger
        switchAntiKeylogger.isChecked = akState
        // web protection
        switchWebProtection.isChecked = wpState || wpPaused



        // These black_dark colours are replaced for checked switches by setTheme, which
        // onViewCreated calls after onCreateView.
        if (switchWebProtection.isChecked) {
            textWebProtection.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black_dark
                )
            )
        }

        if (switchAntiKeylogger.isChecked) {
            textAntiKeylogger.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black_dark
                )
            )
        }
        if (switchRealTimeProtection.isChecked) {
            textRealtimeProtection.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black_dark
                )
            )
        }


        if ((wpState || wpPaused) && activity != null) {
            (activity as MainActivity).handleWebProtection(switchWebProtection, true)
        }
    }

    /**
     * Starts the dot text, then starts the service with the fast-scan type. The binding made with
     * flags 0 in setConnection connects once the service exists, which starts the polling loop.
     */
    private fun startFastScan() {
        startScanTextDot()
        val scanService = Intent(context, ScanService::class.java)
        scanService.putExtra("scan_type", Scan.FAST_SCAN)
        activity?.startService(scanService)
    }

    private fun startFullScan() {
        // Nothing happens while the fragment is detached, not even the dot animation. The fast and
        // folder scans start the animation regardless.
        activity?.let {
            startScanTextDot()
            val scanService = Intent(context, ScanService::class.java)
            it.startService(scanService.putExtra("scan_type", Scan.FULL_SCAN))
        }
    }

    /**
     * Passes the folder to scan as an absolute path next to the folder-scan type.
     */
    private fun startFolderScan(folder: File) {
        startScanTextDot()
        val intent = Intent(context, ScanService::class.java)
        intent.putExtra("scan_type", Scan.FOLDER_SCAN)
        intent.putExtra("scan_folder_path", folder.absolutePath)
        activity?.startService(intent)
    }

    /**
     * Resets the visuals from the result view to the idle view and reloads the last-scan and
     * status texts from storage. It clears completed so the next connection polls again, and calls
     * setConnection to bind for the next scan.
     */
    private fun switchMainScreen() {
        val threatsLeft = Utils.getLong("threats_left", 0L)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            val window = requireActivity().window
            window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        }

        upperLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.home_upper_background_color))

        // When threats remain, the not-safe wording is shown. Otherwise the safe wording is shown
        // and the lower-left line reads no issues.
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
        completed = false
        setConnection()
    }

    /**
     * Must run while the binder is still held. FinishTask calls it before unbinding, and without a
     * binder it throws. The threat count is stored as threats_left first, so the bottom card
     * rebuilt right after reflects this scan.
     */
    private fun showScanResult() {
        val threatsFound: Long = service?.threatsFound ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Long")
        Utils.setLong("threats_left", threatsFound)
        initializeBottomFeature()
        // With threats, the red scheme is applied and ThreatListActivity opens at once. Otherwise
        // the green scheme is applied.
        if (threatsFound > 0L) {
            textScanInfoDownRight.text = getString(R.string.text_scan_info_down_right_not_safe)
            textScanInfoDownRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.scan_result_not_safe_background_end_color))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                val window = requireActivity().window
                window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.scan_result_not_safe_background_start_color)
            }
            upperLayout.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_scan_result_not_safe)
            imageScan.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.scan_result_not_safe))
            setTextScanLeftSpannable(true, false)
            startThreatListActivity()
        } else {
            textScanInfoDownRight.text = getString(R.string.text_scan_info_down_right)
            textScanInfoDownRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.scan_result_background_end_color))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
                val window = requireActivity().window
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
        // The upper-left and lower-left rows now show the scan type and the result.
        // switchMainScreen puts back the last-scanned label and the status text.
        textScanInfoUpLeft.text = getString(R.string.scan_type)
        textScanInfoUpRight.text = if (service != null) service!!.scanTypeAsString else null
        textScanInfoDownLeft.text = getString(R.string.result)
        // Bold, keeping the current font family.
        textScanInfoDownLeft.setTypeface(textScanInfoDownLeft.typeface, Typeface.BOLD)
        textThreatsFoundRight.text = threatsFound.toString()
        textFilesScannedRight.text = service!!.scannedFileCount.toString()
        // Formats the duration computed by FinishTask, which is always at least 1000 ms.
        textScanDurationRight.text = Utils.formatTime(requireContext().applicationContext, scanDuration)
    }

    /**
     * REORDER_TO_FRONT together with SINGLE_TOP brings an existing threat list forward instead of
     * stacking a new one. When it is opened from the bottom card with no binder held, each
     * service-based extra is null. Setting the flag makes onResume rebuild the idle view after the
     * user comes back.
     */
    private fun startThreatListActivity() {
        val intent = Intent(requireActivity(), ThreatListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("scan", service?.scanType)
        intent.putExtra("scan_id", service?.scanId)
        intent.putExtra("scan_type", service?.scanTypeAsString)
        intent.putExtra("app_info", service?.getCurrentAppInfo())
        intent.putExtra("threats_found", service?.threatsFound)
        intent.putExtra("files_scanned", service?.scannedFileCount)
        intent.putExtra("scan_starttime", service?.startTime)
        intent.putExtra("scan_duration", scanDuration)
        intent.putExtra("scan_date", Utils.formatDate(Utils.getApplicationContext(), System.currentTimeMillis(), false))
        startActivity(intent)
        threatListActivityOpened = true
    }

    private fun centerToolbarTitle() {
        val title: CharSequence? = toolbar.title
        val outViews = ArrayList<View>(1)
        // Locate the toolbar's title view by its text so it can be stretched and centered
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT)
        // If no view carries the title text, the toolbar is left as it is. Otherwise the title
        // view spans the whole toolbar with centred gravity, so the text sits in the middle
        // regardless of the navigation icon.
        if (!outViews.isEmpty()) {
            val titleTextView = outViews[0] as TextView
            titleTextView.gravity = Gravity.CENTER
            val params = titleTextView.layoutParams as Toolbar.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            toolbar.requestLayout()
        }
    }

    /**
     * Applies the dark palette when Utils.getAppTheme is true and the light palette otherwise. The
     * result rows, feature tiles, card and spinner are coloured here. Switch labels are recoloured
     * only for checked switches, so unchecked ones keep the gray set by their listeners.
     * onViewCreated calls this method after the switch states have been restored.
     */
    fun setTheme() {
        val backgroundScanInfo: Int
        val web: Int
        val real: Int
        val anti: Int
        val allow: Int
        val backgroundFeature: Int
        val layoutColor: Int
        val titleColor: Int
        val blackDark = ContextCompat.getColor(requireContext(), R.color.black_dark)
        ContextCompat.getColor(requireContext(), R.color.black_1)
        val belowLayoutDarkColor = ContextCompat.getColor(requireContext(), R.color.gray_dark_4)
        val belowLayoutLightColor = ContextCompat.getColor(requireContext(), R.color.below_layout_bg_light)
        val statusBar = ContextCompat.getColor(requireContext(), R.color.home_upper_background_color)
        setStatusbarColor(statusBar, statusBarView)
        setNavigationIconColor(Color.WHITE)
        if (Utils.getAppTheme()) {
            backgroundFeature = blackDark
            backgroundScanInfo = blackDark
            layoutColor = belowLayoutDarkColor
            titleColor = Color.WHITE
            web = Color.WHITE
            real = Color.WHITE
            anti = Color.WHITE
            allow = Color.WHITE
            spinnerScan.setTheme(true)
        } else {
            backgroundFeature = Color.WHITE
            backgroundScanInfo = Color.WHITE
            layoutColor = belowLayoutLightColor
            titleColor = Color.BLACK
            web = blackDark
            real = blackDark
            anti = blackDark
            allow = blackDark
            spinnerScan.setTheme(false)
        }

        layoutBelow.setBackgroundColor(layoutColor)
        layoutScanInfo.setBackgroundColor(backgroundScanInfo)

        //scan results start
        textScanInfoUpLeft.setTextColor(titleColor)
        textScanInfoUpRight.setTextColor(titleColor)

        textScanInfoDownLeft.setTextColor(titleColor)

        textThreatsFoundLeft.setTextColor(titleColor)
        textThreatsFoundRight.setTextColor(titleColor)
        textFilesScannedLeft.setTextColor(titleColor)
        textFilesScannedRight.setTextColor(titleColor)
        textStartTimeLeft.setTextColor(titleColor)
        textStartTimeRight.setTextColor(titleColor)
        textScanDurationLeft.setTextColor(titleColor)
        textScanDurationRight.setTextColor(titleColor)
        //scan result end

        gridFeature1.setBackgroundColor(backgroundFeature)
        gridFeature2.setBackgroundColor(backgroundFeature)
        gridFeature3.setBackgroundColor(backgroundFeature)
        gridFeature4.setBackgroundColor(backgroundFeature)
        linearScanResultInfo.setBackgroundColor(backgroundFeature)

        layoutFeature.setBackgroundColor(backgroundFeature)

        textFeatureTitle.setTextColor(titleColor)
        textFeatureDesc.setTextColor(titleColor)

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

    /**
     * API 29 and above use BlendModeColorFilter, and older versions use the PorterDuff overload,
     * both with SRC_ATOP. The toolbar must already have a navigation icon.
     */
    private fun setNavigationIconColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon!!.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            toolbar.navigationIcon!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Does nothing below KitKat or without a view. From Lollipop on, the activity also gets the
     * colour so it can choose the status bar's icon style.
     */
    fun setStatusbarColor(color: Int, statusBarView: StatusBarView?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val theActivity = activity as MainActivity
                theActivity.setLightStatusbarAuto(color)
                statusBarView.setBackgroundColor(color)
            } else statusBarView.setBackgroundColor(color)
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Fragment Life Cycle">
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (statusBarView != null) {
                statusBarView.gone()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val statusBarHeight = DensityUtil.getStatusBarHeight(requireContext())
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
                        params.setMargins(0, statusBarHeight, 0, 0)
                        toolbar.layoutParams = params
                    } else {
                        val params = toolbar.layoutParams as FrameLayout.LayoutParams
                        params.setMargins(0, statusBarHeight, 0, 0)
                        toolbar.layoutParams = params
                    }
                }
            }
        }

        //Setting toolbar
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigation_menu)
        }
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)

        setTheme()
    }

    /**
     * After inflating, the menu items are tinted to match the toolbar's background colour.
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
     * Opens settings but still returns the superclass result, so the item is not reported as
     * consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(activity, SettingsActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts to the UI thread so it can be called from any thread. The isInitialized checks let it
     * run before setViews has assigned those views. It hides the upgrade buttons, shows the paid
     * switches, reapplies the stored switch states and rebuilds the card.
     */
    fun handleLicenseSuccess() {
        requireActivity().runOnUiThread(Runnable {
            if (this@HomeFragment::buttonGridAntiKeyloggerUpgrade.isInitialized) buttonGridAntiKeyloggerUpgrade.gone()
            if (this@HomeFragment::buttonGridRealtimeProtectionUpgrade.isInitialized) buttonGridRealtimeProtectionUpgrade.gone()

            if (this@HomeFragment::switchAntiKeylogger.isInitialized) switchAntiKeylogger.visible()
            if (this@HomeFragment::switchRealTimeProtection.isInitialized) switchRealTimeProtection.visible()

            this@HomeFragment.handleSwitchListeners()

            this@HomeFragment.initializeBottomFeature()
        })
    }


    /**
     * Reverses handleLicenseSuccess by showing the upgrade buttons and hiding the paid switches.
     * The bottom card is not rebuilt here.
     */
    fun unsetPremiumViews() {
        requireActivity().runOnUiThread(Runnable {
            if (this@HomeFragment::buttonGridAntiKeyloggerUpgrade.isInitialized) buttonGridAntiKeyloggerUpgrade.visible()
            if (this@HomeFragment::buttonGridRealtimeProtectionUpgrade.isInitialized) buttonGridRealtimeProtectionUpgrade.visible()

            if (this@HomeFragment::switchAntiKeylogger.isInitialized) switchAntiKeylogger.gone()
            if (this@HomeFragment::switchRealTimeProtection.isInitialized) switchRealTimeProtection.gone()

            this@HomeFragment.handleSwitchListeners()
        })
    }

    /**
     * Counts elapsed time from the stored scan time rather than calendar days. For example, a scan
     * 30 hours ago shows yesterday, and one 50 hours ago shows the formatted date. A stored value
     * of 0 shows never in the alarm colour.
     */
    private fun setLastScanInfo() {
        val scanTime = Utils.getLong("scan_time", 0L)
        val diff = System.currentTimeMillis() - scanTime
        if (scanTime != 0L) {
            textScanInfoUpRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.okay))
            if (diff < TimeUnit.DAYS.toMillis(1)) {
                textScanInfoUpRight.setText(R.string.today)
            } else if (diff < TimeUnit.DAYS.toMillis(2)) {
                textScanInfoUpRight.setText(R.string.yesterday)
            } else {
                textScanInfoUpRight.text = Utils.formatDate(requireContext(), scanTime, false)
            }
        } else {
            textScanInfoUpRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.alarm))
            textScanInfoUpRight.setText(R.string.never)
        }
    }

    /**
     * Stores true only when the switch is on and the pantikeylogger flag is set. Any other
     * combination stores false.
     */
    private fun handleAntiKeyLogger(isChecked: Boolean) {
        if (isChecked && getAntiKeyLogger()) {
            Utils.setBoolean("anti_keylogger", true)
        } else {
            Utils.setBoolean("anti_keylogger", false)
        }
    }

    private fun getAntiKeyLogger(): Boolean {
        return Utils.getBoolean("pantikeylogger", false)
    }

    /**
     * Unbinds through the application context used for binding, then drops the binder and
     * connection. Pending refresh, finish and dot callbacks are removed so none of them touches
     * views that no longer exist. The handler fields themselves keep their values.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (serviceConnection != null) {
            val context: Context = Utils.getApplicationContext()
            context.unbindService(serviceConnection!!)
        }
        service = null
        serviceConnection = null
        bound = false
        if (runnableRefresh != null) {
            if (handlerRefresh != null) handlerRefresh!!.removeCallbacks(runnableRefresh!!)
            handlerRefresh?.removeCallbacksAndMessages(null)
        }
        if (runnableRefresh != null) {
            if (handlerRefreshInner != null) handlerRefreshInner!!.removeCallbacks(runnableRefresh!!)
            handlerRefreshInner?.removeCallbacksAndMessages(null)
        }
        if (runnableFinish != null) {
            if (handlerFinish != null) handlerFinish!!.removeCallbacks(runnableFinish!!)
            handlerFinish?.removeCallbacksAndMessages(null)
        }
        if (runnableDot != null) {
            if (handlerDot != null) handlerDot!!.removeCallbacks(runnableDot!!)
        }
    }


    /**
     * Bridges the binding to the polling loop. Connecting stores the binder, sets bound, shows the
     * start time and starts RefreshTask unless this scan has already completed. A disconnect,
     * which the system reports when the service's process goes away, unbinds and clears bound.
     */
    private inner class ScanServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@HomeFragment.service = service as ScanService.ScanBinder
            this@HomeFragment.bound = true
            val scanTime = this@HomeFragment.service!!.startTime
            if (this@HomeFragment.activity != null) {
                textStartTimeRight.text = Utils.formatDate(Utils.getApplicationContext(), scanTime)
            }
            if (!this@HomeFragment.completed) {
                this@HomeFragment.startRefresh()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            if (this@HomeFragment.bound) {
                if (this@HomeFragment.serviceConnection != null) Utils.getApplicationContext().unbindService(
                    serviceConnection!!
                )
                this@HomeFragment.bound = false
            }
        }
    }
    // </editor-fold>

    // The scan refresh and finish tasks poll the bound scan service, update the progress and text
    // views, and tear down the service and handlers when a scan ends.
    private inner class RefreshTask : Runnable {
        override fun run() {
            textScan.invisible()
            buttonStopScan.visible()
            textScanLeft.visible()

            // Returning without reposting ends the loop, so polling stops once the fragment is
            // unbound.
            if (!bound) return

            val scanStatus = service!!.scanStatus

            val totalFilesFound = service!!.totalFilesFound
            val scannedFileCount = service!!.scannedFileCount
            service!!.threatsFound
            val currentAppInfo = service!!.getCurrentAppInfo()

            // Compares sourceDir ignoring case, so the text changes only when the scan moves to a
            // different app.
            if (currentAppInfo != null && !lastScannedApp.equals(currentAppInfo.sourceDir, true)) {
                val installedAppName = Utils.getInstalledAppName(Utils.getApplicationContext(), currentAppInfo.packageName)

                // Shows the package name when it is non-empty and resolves to an installed app,
                // and otherwise the base file name of sourceDir. Either way the preparing dots
                // stop, so the dot runnable no longer overwrites this text.
                if (currentAppInfo.packageName != "" && installedAppName != null) {
                    textScanLeft.text = String.format(getString(R.string.scanning), currentAppInfo.packageName)
                    handlerDot?.removeCallbacks(runnableDot!!)
                } else {
                    textScanLeft.text = String.format(getString(R.string.scanning), Utils.getBaseFileName(currentAppInfo.sourceDir)!!)
                    handlerDot?.removeCallbacks(runnableDot!!)
                }
                lastScannedApp = currentAppInfo.sourceDir
            }

            // A total of 0 gives 0.0 to avoid dividing by zero. For example, 250 of 1000 files
            // gives 25.0, shown as 25.
            val percentScanned: Double = if (totalFilesFound == 0L) 0.0 else scannedFileCount.toDouble() / totalFilesFound * 100.0

            val progress = percentScanned.toInt()

            if (progress != imageScanOuterRing.progress) {
                Log.d("HomeFragProgress", progress.toString())
            }

            // The ring only moves forward, so a smaller reading does not pull it back. FinishTask
            // resets it to 0.
            if (imageScanOuterRing.progress < progress) {
                imageScanOuterRing.setProgressCompat(progress, true)
            }

            if (scanStatus == Scan.SCANNING) {
                // Still scanning: keep polling
            } else if (scanStatus == Scan.COMPLETED && !completed) {
                if (handlerFinish == null) {
                    handlerFinish = Handler()
                }

                runnableFinish = FinishTask()
                // The completed flag makes COMPLETED queue FinishTask once; returning skips the
                // repost, ending the polling loop.
                handlerRefreshInner!!.postDelayed(runnableFinish!!, 500)
                completed = true

                return
            }

            handlerRefreshInner?.postDelayed(this, refreshInterval.toLong())
        }
    }

    /**
     * Finishes a scan once the binder is available. While unbound it retries every 500 ms on
     * handlerFinish. It then computes the duration, shows the result unless the scan was aborted,
     * unbinds, stops the service, clears the refresh handlers and resets the ring.
     */
    private inner class FinishTask : Runnable {
        override fun run() {
            handlerDot?.removeCallbacks(runnableDot!!)

            if (!bound) {
                handlerFinish?.postDelayed(this, 500)
                return
            }

            // For example, a stop time 400 ms after the start time gives 400, which the floor
            // below raises to 1000.
            scanDuration = service!!.stopTime - service!!.startTime

            // Set it to 1 second if scanning less than that
            if (scanDuration < 1000) {
                scanDuration = 1000
            }

            if (!aborted) showScanResult()

            // Drops any retries of this task still queued on handlerFinish.
            handlerFinish?.removeCallbacksAndMessages(null)

            if (bound) {
                if (service != null) {
                    Utils.getApplicationContext().unbindService(serviceConnection!!)
                }

                service = null
                serviceConnection = null
                bound = false
            }

            // Stops the service explicitly, because it was started and not only bound, so it would
            // otherwise keep running after unbinding.
            Utils.getApplicationContext().stopService(Intent(context, ScanService::class.java))

            // Clearing and nulling both refresh handlers lets startRefresh create a new loop for
            // the next scan.
            if (runnableRefresh != null) {
                handlerRefresh?.removeCallbacks(runnableRefresh!!)
                handlerRefresh?.removeCallbacksAndMessages(null)
                handlerRefresh = null
            }

            if (runnableRefresh != null) {
                handlerRefreshInner?.removeCallbacks(runnableRefresh!!)
                handlerRefreshInner?.removeCallbacksAndMessages(null)
                handlerRefreshInner = null
            }

            imageScanOuterRing.setProgressCompat(0, false)

            // An aborted scan skips the result view and goes straight back to the idle view. The
            // flag is cleared first so the next scan starts clean.
            if (aborted) {
                aborted = false
                switchMainScreen()
            }
        }
    }
}
