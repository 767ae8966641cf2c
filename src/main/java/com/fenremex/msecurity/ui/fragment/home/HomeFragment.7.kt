package com.fenremex.msecurity.ui.fragment.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.StatusBarView
import com.fenremex.msecurity.common.appthemehelper.ToolbarContentTintHelper
import com.fenremex.msecurity.common.appthemehelper.util.ATHUtil
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.extension.gone
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.settings.SettingsActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.DensityUtil
import com.fenremex.msecurity.util.Utils
import java.util.concurrent.TimeUnit

class HomeFragment : DataBindingFragment() {
    private var bound = false
    private var completed = false
    private var handlerDot: Handler? = null
    private var handlerFinish: Handler? = null
    private var handlerRefresh: Handler? = null
    private var handlerRefreshInner: Handler? = null
    private var runnableDot: Runnable? = null
    private var runnableFinish: Runnable? = null
    private var runnableRefresh: Runnable? = null
    private var service: ScanService.ScanBinder? = null
    private var serviceConnection: ServiceConnection? = null
    private lateinit var statusBarView: StatusBarView
    lateinit var switchAntiKeylogger: SwitchButton
    lateinit var switchRealTimeProtection: SwitchButton
    private lateinit var buttonGridAntiKeyloggerUpgrade: Button
    private lateinit var buttonGridRealtimeProtectionUpgrade: Button
    private lateinit var textScanInfoUpRight: TextView
    private lateinit var toolbar: Toolbar

    val viewModel: HomeViewModel by viewModels()

    // <editor-fold defaultstate="collapsed" desc="Fragment Life Cycle">
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Below API 21 the status bar view is hidden. On API 19 and 20 the toolbar is pushed down
        // by the status bar height so it does not sit under the status bar.
        if (Build.VERSION.SDK_INT < 21) {
            if (statusBarView != null) {
                statusBarView.gone()
                if (Build.VERSION.SDK_INT >= 19) {
                    val statusBarHeight = DensityUtil.getStatusBarHeight(requireContext())
                    if (Build.VERSION.SDK_INT == 19) {
                        // On API 19 the toolbar's parent is treated as a ConstraintLayout. The
                        // cast must match the real parent's layout params type, or it throws
                        // ClassCastException.
                        val params = toolbar.layoutParams as ConstraintLayout.LayoutParams
                        params.setMargins(0, statusBarHeight, 0, 0)
                        toolbar.layoutParams = params
                    } else {
                        // Only API 20 reaches this branch, and there the parent is expected to be
                        // a FrameLayout.
                        val params = toolbar.layoutParams as FrameLayout.LayoutParams
                        params.setMargins(0, statusBarHeight, 0, 0)
                        toolbar.layoutParams = params
                    }
                }
            }
        }

        //Setting toolbar
        val toolbar = toolbar
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        // API 23 and up show the default up arrow. Older versions show the navigation menu
        // drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            (activity as AppCompatActivity).supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigation_menu)
        }
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)

        setTheme()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_home, menu)
        // Tints the inflated menu icons against the toolbar's background color, so this must run
        // after inflating.
        ToolbarContentTintHelper.handleOnCreateOptionsMenu(
            requireActivity(),
            toolbar,
            menu,
            ATHUtil.getToolbarBackgroundColor(toolbar)
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val i = item.itemId
        if (i == R.id.menu_settings) {
            startActivity(Intent(activity, SettingsActivity::class.java))
        }
        // Selecting settings still falls through to super, so the return value comes from the base
        // class.
        return super.onOptionsItemSelected(item)
    }

    fun handleLicenseSuccess() {
        // View changes are posted to the UI thread, so callers on any thread are handled. The
        // isInitialized checks skip views not yet assigned instead of throwing
        // UninitializedPropertyAccessException.
        requireActivity().runOnUiThread(Runnable {
            if (this@HomeFragment::buttonGridAntiKeyloggerUpgrade.isInitialized) buttonGridAntiKeyloggerUpgrade.gone()
            if (this@HomeFragment::buttonGridRealtimeProtectionUpgrade.isInitialized) buttonGridRealtimeProtectionUpgrade.gone()

            if (this@HomeFragment::switchAntiKeylogger.isInitialized) switchAntiKeylogger.visible()
            if (this@HomeFragment::switchRealTimeProtection.isInitialized) switchRealTimeProtection.visible()

            // Listeners are re-attached after the premium views change visibility.
            this@HomeFragment.handleSwitchListeners()

            this@HomeFragment.initializeBottomFeature()
        })
    }


    fun unsetPremiumViews() {
        requireActivity().runOnUiThread(Runnable {
            if (this@HomeFragment::buttonGridAntiKeyloggerUpgrade.isInitialized) buttonGridAntiKeyloggerUpgrade.visible()
            if (this@HomeFragment::buttonGridRealtimeProtectionUpgrade.isInitialized) buttonGridRealtimeProtectionUpgrade.visible()

            if (this@HomeFragment::switchAntiKeylogger.isInitialized) switchAntiKeylogger.gone()
            if (this@HomeFragment::switchRealTimeProtection.isInitialized) switchRealTimeProtection.gone()

            this@HomeFragment.handleSwitchListeners()
        })
    }

    private fun setLastScanInfo() {
        val scanTime = Utils.getLong("scan_time", 0L)
        val diff = System.currentTimeMillis() - scanTime
        // A stored time of 0 means no scan has run, so the diff is unused.
        if (scanTime != 0L) {
            textScanInfoUpRight.setTextColor(ContextCompat.getColor(requireContext(), R.color.okay))
            // This compares elapsed time, not calendar days. A scan 23 hours ago shows "today",
            // and one 30 hours ago shows "yesterday".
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

    private fun handleAntiKeyLogger(isChecked: Boolean) {
        // The setting is stored as true only when the switch is on and the "pantikeylogger" flag
        // is set. Every other case stores false.
        if (isChecked && getAntiKeyLogger()) {
            Utils.setBoolean("anti_keylogger", true)
        } else {
            Utils.setBoolean("anti_keylogger", false)
        }
    }

    private fun getAntiKeyLogger(): Boolean {
        return Utils.getBoolean("pantikeylogger", false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (serviceConnection != null) {
            // Unbinding must use the same context that made the binding, which is the application
            // context here.
            val context: Context = Utils.getApplicationContext()
            context.unbindService(serviceConnection!!)
        }
        // These fields are cleared so that a later disconnect callback sees bound as false and
        // does not unbind twice.
        service = null
        serviceConnection = null
        bound = false
        // Pending refresh, finish and dot callbacks are removed so none of them runs against a
        // destroyed view.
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


    private inner class ScanServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // This cast assumes the binder comes from ScanService.
            this@HomeFragment.service = service as ScanService.ScanBinder
            this@HomeFragment.bound = true
            val scanTime = this@HomeFragment.service!!.startTime
            // The fragment may already be detached when the connection arrives. In that case the
            // view update is skipped.
            if (this@HomeFragment.activity != null) {
                textStartTimeRight.text = Utils.formatDate(Utils.getApplicationContext(), scanTime)
            }
            // A scan that has already completed does not restart the refresh loop.
            if (!this@HomeFragment.completed) {
                this@HomeFragment.startRefresh()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The bound flag guards against a second unbind after onDestroyView or an earlier
            // disconnect.
            if (this@HomeFragment.bound) {
                if (this@HomeFragment.serviceConnection != null) Utils.getApplicationContext().unbindService(
                    serviceConnection!!
                )
                this@HomeFragment.bound = false
            }
        }
    }
    // </editor-fold>
}
