package com.fenremex.msecurity.ui.fragment.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItems
import com.fenremex.msecurity.R
import com.fenremex.msecurity.common.spinnerscan.OnSpinnerItemSelectedListener
import com.fenremex.msecurity.common.spinnerscan.SpinnerScan
import com.fenremex.msecurity.common.switchbutton.SwitchButton
import com.fenremex.msecurity.repository.StorageRepository
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.activity.premium.PremiumActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.PermissionUtils
import com.fenremex.msecurity.util.Utils
import java.io.File
import java.util.LinkedList
import org.koin.android.ext.android.inject

class HomeFragment : DataBindingFragment() {

    // 0 = fast scan, 1 = full scan, 4 = folder scan
    private var scanType = 0
    private lateinit var textRealtimeProtection: TextView
    private lateinit var textWebProtection: TextView
    private lateinit var textAntiKeylogger: TextView
    private lateinit var textScanLeft: TextView
    private lateinit var spinnerScan: SpinnerScan
    lateinit var switchWebProtection: SwitchButton
    lateinit var switchRealTimeProtection: SwitchButton
    lateinit var switchAntiKeylogger: SwitchButton

    fun handlePermissionsAndStartFullScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A full scan needs both read and write storage permission to be granted.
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
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), 1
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
                            ), 1
                        )
                    }
                    // Declining falls back to a fast scan. The spinner is reset to index 0 so it
                    // shows the scan that actually runs.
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

    private var permissionListener: PermissionUtils.OnPermissionListener? = null

    private fun handlePermissionsAndStartFolderScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            displayStorageChooserDialog()
        } else if (permissionListener == null) {
            permissionListener = object : PermissionUtils.OnPermissionListener {
                override fun onPermissionGranted(permissions: Array<String>) {
                    for (permission: String in permissions) {
                        // Only READ_EXTERNAL_STORAGE matters here. The chooser opens once, even if
                        // other permissions are in the array.
                        if (permission == Manifest.permission.READ_EXTERNAL_STORAGE) {
                            displayStorageChooserDialog()
                            break
                        }
                    }

                }

                override fun onShouldShowRequestPermissionRationale(permissions: Array<String>) {
                    Toast.makeText(
                        Utils.applicationContext,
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
        val storageRepo: StorageRepository by inject()
        val list: List<String> = storageRepo.getAvailableStorageDirs()
            .map { it.absolutePath }
        if (list.isNotEmpty()) {
            // With several storage roots the user picks one first. With exactly one, the folder
            // chooser opens straight at it. With none, only a toast is shown.
            if (list.size > 1) {
                MaterialDialog(requireContext()).apply {
                    title(R.string.choose_root_folder)
                    negativeButton(R.string.cancel) { }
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
        // Only directories are listed, so the chosen item is always a folder.
        val folderFilter: (File) -> Boolean = { it.isDirectory }
        MaterialDialog(requireActivity()).apply {
            // With waitForPositiveButton, the scan starts only after the positive button is
            // pressed, not on a tap in the list.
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

    private fun initializeSpinnerScan() {
        // This order must match the position mapping in onItemSelected.
        val listScanText =
            LinkedList(listOf(getString(R.string.fast_scan), getString(R.string.full_scan), getString(R.string.folder_scan)))
        spinnerScan.run {
            setNight(Utils.getAppTheme())
            attachDataSource(listScanText)
            // Restores the index that onItemSelected saves under the same key. It defaults to 0,
            // fast scan.
            val lastSelectIndex = Utils.getInt("spinner_scan_index", 0)
            setSelectedIndex(lastSelectIndex)
            setOnSpinnerItemSelectedListener(object : OnSpinnerItemSelectedListener {
                override fun onItemSelected(
                    parent: SpinnerScan,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Spinner positions are not scan types. Position 2 maps to 4, the folder-scan
                    // code. The position, not scanType, is what gets saved.
                    scanType = when (position) {
                        0 -> 0
                        1 -> 1
                        2 -> 4
                        else -> 0
                    }
                    Utils.setInt("spinner_scan_index", position)
                }
            })
        }
    }

    private var handlerDot: Handler? = null
    private var runnableDot: Runnable? = null

    private fun startScanTextDot() {
        val textWhenScanning = String.format(
            getString(R.string.preparing_scan),
            spinnerScan.getCurrentChosenText()
        )
        textScanLeft.text = textWhenScanning
        var indexDot = 0

        // Handler() binds to the looper of the calling thread. This is the UI thread here, so the
        // runnable may touch textScanLeft.
        handlerDot = Handler()
        var newText = textWhenScanning
        runnableDot = Runnable {
            // The dots cycle through "text", "text.", "text..", "text..." and back to "text" on
            // the fourth tick. At one tick per second, a full cycle takes four seconds.
            if (indexDot >= 3) {
                indexDot = 0
                newText = textWhenScanning
                textScanLeft.text = newText
            } else {
                newText = "$newText."
                textScanLeft.text = newText
                indexDot++
            }

            // The runnable re-posts itself, so it keeps running until it is removed from
            // handlerDot.
            handlerDot?.postDelayed(runnableDot!!, 1000)
        }
        handlerDot?.postDelayed(runnableDot!!, 1000)
    }

    private fun setTextScanLeftSpannable(isFinished: Boolean, isSafe: Boolean) {
        val textScanLeftLeft = getString(R.string.text_scan_left)
        val textScanLeftRight = if (isSafe) {
            getString(R.string.text_scan_right_safe)
        } else getString(R.string.text_scan_right_not_safe)
        // The colour of the right-hand part turns white once the scan has finished.
        val colorSpan: Int = if (isFinished) R.color.white else R.color.bottom_nav_view_indicator

        val spannable = SpannableString(textScanLeftLeft + textScanLeftRight)
        val colorLeft = ForegroundColorSpan(
            ContextCompat.getColor(
                requireContext(),
                colorSpan
            )
        )
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The span covers only the right-hand part, from
        // the end of the left text to the end, so the left text keeps the view's own colour.
        spannable.setSpan(colorLeft, textScanLeftLeft.length, spannable.length, 33)

        textScanLeft.text = spannable
    }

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


        // This assumes the host activity is a MainActivity. It is only called when web protection
        // is on or paused.
        if ((wpState || wpPaused) && activity != null) {
            (activity as MainActivity).handleWebProtection(switchWebProtection, true)
        }
    }

    private fun startFastScan() {
        startScanTextDot()
        val scanService = Intent(context, ScanService::class.java)
        // scan_type 0 is a fast scan, matching scanType's codes.
        scanService.putExtra("scan_type", 0)
        activity?.startService(scanService)
    }

    private fun startFullScan() {
        // Nothing happens, not even the dot text, when the fragment has no activity.
        activity?.let {
            startScanTextDot()
            val scanService = Intent(context, ScanService::class.java)
            it.startService(scanService.putExtra("scan_type", 1))
        }
    }

}
