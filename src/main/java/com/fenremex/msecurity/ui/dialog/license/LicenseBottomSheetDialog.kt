/*
 * Shows a bottom sheet where the user types a license key and gets it verified. onCreate inflates
 * the binding, then setViews assigns the view fields, setTheme recolors two of them, and
 * handleLicense attaches the listeners. Pressing the activate button locks the dialog, starts
 * verification on GlobalScope with this dialog as the callback listener, and runs a dot animation
 * and a timeout on Handlers. Results come back through verificationCallbackListener onto the UI
 * thread. canDismissDialog is shared state read by the close button, the activate button, the dot
 * loop and the timeout.
 */
package com.fenremex.msecurity.ui.dialog.license

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.DialogLicenseBottomSheetBinding
import com.fenremex.msecurity.extension.visible
import com.fenremex.msecurity.repository.LicenseRepository
import com.fenremex.msecurity.util.ColorUtils
import com.fenremex.msecurity.util.Utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

import java.util.Locale

import zms.listener.LicenseVerificationListener

/**
 * Implements LicenseVerificationListener itself, so the repository reports results and key updates
 * straight back into this dialog; KoinComponent is what lets the repository be injected.
 */
class LicenseBottomSheetDialog(private val activity: Activity, private val listener: LicenseBottomSheetDialogListener) : BottomSheetDialog(activity), LicenseVerificationListener, KoinComponent {

    private lateinit var binding: DialogLicenseBottomSheetBinding
    /**
     * Resolved lazily by Koin the first time it is accessed.
     */
    val licenseRepository: LicenseRepository by inject()

    /**
     * Set only on result 1; once true, further presses of the activate button do nothing.
     */
    var isLicenceActivated = false
    /**
     * False while a verification is in flight: the close button refuses, the activate button
     * ignores presses and the dot loop keeps reposting. The timeout and verificationCallback set
     * it back to true.
     */
    private var canDismissDialog = true
    /**
     * Receives one red and one green frame of 400 ms each in initializeButtonLicenseAnimation.
     */
    var animationDrawable = AnimationDrawable()

    /**
     * Interval in ms between dot updates of the "verifying" label.
     */
    var dotDelay: Long = 1000
    /**
     * After this many ms the dialog unlocks whether or not a result has arrived.
     */
    var licenseVerificationDelay: Long = 8000

    lateinit var textLicense: TextView
    lateinit var textFenremexWebsite: TextView
    lateinit var editLicense: EditText
    lateinit var buttonLicense: FrameLayout
    lateinit var textEula: TextView
    lateinit var buttonClose: ImageView
    lateinit var textAppName: TextView
    lateinit var copyRight: TextView
    /**
     * handlerDot and runnableDot are assigned only on the first valid activate press; the timeout
     * and verificationCallback remove callbacks from them.
     */
    lateinit var handlerDot: Handler
    lateinit var runnableDot: Runnable

    /**
     * setViews must run before setTheme and handleLicense, because both use lateinit view fields
     * that setViews assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogLicenseBottomSheetBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        setViews()
        setTheme()
        handleLicense()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any pending repository update when the dialog leaves the window; the call is
        // made from a coroutine.
        GlobalScope.launch {
            licenseRepository.cancelUpdate()
        }
    }

    private fun setTheme() {
        if (Utils.getAppTheme()) {
            textAppName.setTextColor(Color.WHITE)
            ColorUtils.setColorFilterImageView(
                buttonClose,
                ContextCompat.getColor(context, R.color.gray_color)
            )
        }
    }

    private fun setViews() {
        // Gives the Material sheet container a peek height of 88% of the screen, e.g. 2000 px tall
        // gives 1760 px; the !! throws if the container is not found.
        val bottomSheet = findViewById<View>(R.id.design_bottom_sheet)
        val height = activity.resources.displayMetrics.heightPixels * 0.88
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.peekHeight = height.toInt()
        editLicense = binding.editLicense
        buttonLicense = binding.buttonLicense
        textLicense = binding.textLicense
        textFenremexWebsite = binding.textSite
        textEula = binding.textEULA
        textAppName = binding.textZMS
        copyRight = binding.textCopy
        buttonClose = binding.scanBackButton

        // While a verification is pending, closing is refused with a toast instead.
        buttonClose.setOnClickListener {
            if (canDismissDialog) {
                dismiss()
            } else {
                Toast.makeText(context.applicationContext, context.getString(R.string.cant_dismiss_dialog_check_activation), Toast.LENGTH_SHORT).show()
            }
        }

        initializeButtonLicenseAnimation()
    }

    private fun initializeButtonLicenseAnimation() {
        animationDrawable.addFrame(ColorDrawable(Color.RED), 400)
        animationDrawable.addFrame(ColorDrawable(Color.GREEN), 400)
    }

    private fun handleLicense() {
        // Open website
        textFenremexWebsite.setOnClickListener {
            listener.onStartActivityListener("")
            App.sendEvent("VisitWebsite", "Click")
        }

        // Eula
        textEula.visible()
        textEula.setOnClickListener {
            displayEulaDialog()
        }

        // Text Change Listener of EditText
        editLicense.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Unused
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Unused
            }

            // Any edit returns the button to its idle label and color, clearing a previous success
            // or error look.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                initButtonLicense()
            }
        })

        // Button Activate Click Listener
        buttonLicense.setOnClickListener {
            // Prevents a second verification while one is running and any verification after a
            // success.
            if (canDismissDialog && !isLicenceActivated) {
                val licenseKey = editLicense.text.toString()
                if (licenseKey.isEmpty()) {
                    editLicense.error = context.getString(R.string.error_empty_field_license_key)
                    return@setOnClickListener
                }

                // Locks back and outside taps before verification starts, so the dialog cannot
                // close mid-check.
                setCancelable(false)
                canDismissDialog = false

                // A fixed en-US locale keeps uppercasing independent of the device locale; e.g. "
                // ab-1 " becomes "AB-1".
                val licenseKeyFinal = licenseKey.uppercase(Locale("en", "US")).trim()

                // Stop waiting for the verification after the delay
                Handler().postDelayed(
                    {
                        GlobalScope.launch {
                            licenseRepository.cancelUpdate()
                        }
                        setCancelable(true)
                        handlerDot.removeCallbacks(runnableDot)
                        canDismissDialog = true
                        initButtonLicense()
                    }, licenseVerificationDelay
                )

                // Verify license
                GlobalScope.launch {
                    licenseRepository.license(context, licenseKeyFinal, this@LicenseBottomSheetDialog)
                }

                var licenseVerifyingText = context.getString(R.string.license_verifying)
                textLicense.text = licenseVerifyingText
                buttonLicense.setBackgroundColor(
                    ContextCompat.getColor(
                        context, R.color.blue_normal
                    )
                )
                // dot counts the dots appended so far. Each tick adds one dot until three are
                // shown, then the next tick restores the plain text. With the 1000 ms default:
                // "X", "X.", "X..", "X...", "X", and so on.
                var dot = 0
                handlerDot = Handler()
                runnableDot = Runnable {
                    if (!canDismissDialog) {
                        if (dot >= 3) {
                            dot = 0;
                            licenseVerifyingText = context.getString(R.string.license_verifying)
                            textLicense.setText(R.string.license_verifying)
                        } else {
                            dot++;
                            licenseVerifyingText += "."
                            textLicense.text = licenseVerifyingText
                        }
                        handlerDot.postDelayed(runnableDot, dotDelay)
                    } else {
                        // When canDismissDialog is true the runnable stops reposting, which ends
                        // the loop.
                        handlerDot.removeCallbacks(runnableDot, dotDelay)
                    }
                }
                handlerDot.postDelayed(runnableDot, dotDelay)
            }
        }
    }

    private fun displayEulaDialog() {
        MaterialDialog(context).show {
            title(R.string.eula_title)
            message(R.string.eula_text)
            positiveButton(R.string.close)
        }
    }

    /**
     * Idle state: the "activate now" text on blue, used after edits and after the timeout.
     */
    internal fun initButtonLicense() {
        textLicense.setText(R.string.activate_now)
        buttonLicense.setBackgroundColor(
            ContextCompat.getColor(
                context, R.color.blue_normal
            )
        )

    }

    /**
     * Touches views, so it must run on the main thread. It unlocks the dialog first and then maps
     * the code: 1 means success, 2 not verified, 3 error, and anything else returns to idle. The
     * event logs the codes other than 1 and 2 as "Error", together with the key text as currently
     * typed.
     */
    fun verificationCallback(result: Int) {
        setCancelable(true)
        canDismissDialog = true
        handlerDot.removeCallbacks(runnableDot)
        App.sendEvent("License",
            "Activate",
            bundleOf("Result" to if (result == 1) "Success" else if (result == 2) "NotVerified" else "Error",
                "License" to editLicense.text.toString()
            )
        )
        when (result) {
            1 -> {
                isLicenceActivated = true
                textLicense.setText(R.string.license_success)
                buttonLicense.setBackgroundColor(ContextCompat.getColor(context, R.color.okay))

                // The listener hears of the success before the dialog closes.
                listener.handleLicenseSuccess()

                // Keeps the success state visible for 2000 ms before dismissing.
                Handler().postDelayed(
                    {
                        dismiss()
                    }, 2000
                )
            }
            2 -> {
                textLicense.setText(R.string.license_not_verified)
                buttonLicense.setBackgroundColor(
                    ContextCompat.getColor(
                        context, R.color.alarm
                    )
                )
            }
            3 -> {
                textLicense.setText(R.string.license_error)
                buttonLicense.setBackgroundColor(
                    ContextCompat.getColor(
                        context, R.color.alarm
                    )
                )
            }
            else -> {
                textLicense.setText(R.string.activate_now)
                buttonLicense.setBackgroundColor(
                    ContextCompat.getColor(
                        context, R.color.blue_normal
                    )
                )
            }
        }
    }

    override fun verificationCallbackListener(result: Int) {
        // The repository may call from a background thread, so the result is handed to the main
        // thread.
        activity.runOnUiThread {
            verificationCallback(result)
        }
    }

    override fun updateLicenseKeyAndRemainingDay(key: String, remainingDays: Int) {
        // Stores the key under "license" and the remaining days, widened to Long, under
        // "license_last_time".
        Utils.setString("license", key)
        Utils.setLong("license_last_time", remainingDays.toLong())
    }
}
