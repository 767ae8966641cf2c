package com.fenremex.msecurity.ui.fragment.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenremex.msecurity.App
import com.fenremex.msecurity.R
import com.fenremex.msecurity.databinding.FragmentHomeBinding
import com.fenremex.msecurity.model.BottomFeature
import com.fenremex.msecurity.service.ScanService
import com.fenremex.msecurity.ui.activity.main.MainActivity
import com.fenremex.msecurity.ui.fragment.DataBindingFragment
import com.fenremex.msecurity.util.Utils
import zms.billing.BillingManager
import zms.billing.utils.LicenseUtils

/**
 * Home screen fragment that shows a single bottom feature card chosen from the stored scan
 * results, the license state and the protection switches. It can also abort a running scan through
 * the bound ScanService.
 */
class HomeFragment : DataBindingFragment() {

    //region PRIVATES
    private var bound: Boolean = false
    private var scanType: Int = 0

    private var service: ScanService.ScanBinder? = null

    private lateinit var textFeatureTitle: TextView

    private lateinit var textFeatureDesc: TextView

    private lateinit var textRecommended: TextView

    private lateinit var buttonAction: Button

    private lateinit var binding : FragmentHomeBinding

    //endregion

    //region OTHER METHODS
    private fun initializeBottomFeature() {
        // A missing key reads as 0, which counts as no threats on the device.
        val threatsOnDevice = Utils.getLong("threats_left", 0L)

        // Priority is fixed. Any stored threat count wins, then the upgrade card when there is no
        // license and no premium status, and only then a random card.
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

            // Offered only while "realtime_protection" is off and "prealtime" is on. Both default
            // to false, so a missing key leaves the card out.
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

            // Same rule as above, for "anti_keylogger" and "pantikeylogger".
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

            // Unlike the two cards above, this one depends only on the switch state.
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

            // Picks one card uniformly at random. The list always holds at least the four fixed
            // cards, so the range is never empty.
            features[(0..(features.size - 1)).random()]
        }

        // A null field leaves the view showing whatever the previous card set. The threats card
        // sets no recommended text, so earlier text stays visible.
        if (feature.title != null) {
            textFeatureTitle.text = feature.title
        }

        if (feature.description != null) {
            textFeatureDesc.text = feature.description
        }

        if (feature.recommended != null) {
            textRecommended.text = feature.recommended
        }

        if (feature.icon != null ) {
            // Icons are drawn circle-cropped into the binding's image view, not into one of the
            // lateinit views.
            Glide.with(requireContext())
                .load(feature.icon)
                .apply(RequestOptions.circleCropTransform())
                .fitCenter().into(binding.imageFeatureIcon)
        }

        if (feature.action != null) {
            buttonAction.text = feature.action
        }

        // Without an action type the button keeps the listener from the previous card.
        if (feature.actionType != null) {
            handleActions(feature.actionType)
        }
    }

    private fun handleActions(actionType: BottomFeatureActionType) {
        // Each call replaces the single listener, so only the most recently chosen card's action
        // runs.
        buttonAction.setOnClickListener {
            when (actionType) {
                BottomFeatureActionType.RATE -> Utils.rateAppOnGooglePlay(requireContext())
                BottomFeatureActionType.FEEDBACK -> {
                    (activity as MainActivity).displayFeedbackDialog()
                }
                BottomFeatureActionType.CHECK_BLOG -> openWebsite("https://blog.vendor.example")
                BottomFeatureActionType.CHECK_WEBSITE -> openWebsite("https://www.vendor.example")
                BottomFeatureActionType.ENABLE_WEB_PROTECTION -> {
                    // The card is chosen again after the switch flips, so the pool is rebuilt from
                    // the current preference values.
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

    private fun openWebsite(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Returns false while the fragment is not attached to an activity.
     */
    private fun getIsWebProtectionAvailable(): Boolean {
        if (activity != null) {
            return (activity as MainActivity).isWebProtectionAvailable()
        }

        return false
    }

    /**
     * Nothing stops unless the abort button is pressed. Choosing to continue only closes the
     * dialog.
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
     * Does nothing while unbound, so no abort event is logged in that state.
     */
    private fun stopScan() {
        if (bound) {
            service?.abortScan()
            // The event records the scan id and name and marks the back button as the source.
            App.sendEvent("ScanJobService", "Abort", Bundle().apply {
                putString("ScanID", service!!.scanId)
                putString("ScanName", getScanName())
                putString("Source", "BackBtn")
            })
        }
    }

    /**
     * Gives "NULL" when no binder is held, and "Unknown" for any type outside 0 to 4.
     */
    private fun getScanName(): String {
        return if (service == null)
            "NULL"
        else
            when (service!!.scanType) {
                0 -> "FastScan"
                1 -> "FullScan"
                2 -> "SingleScan"
                3 -> "AutoScan"
                4 -> "FolderScan"
                else -> "Unknown"
            }
    }



    //endregion

}
