/*
 * Derives the premium state from preferences without storing anything. hasLicense combines the key
 * and the lifetime flags into a code of 0, 1 or 2, while isPremium looks only at the subscription
 * SKU.
 */
package zms.billing.utils

import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils
import zms.billing.BillingHelper

/**
 * Reads the premium state that LicenseRepository (licence key) and BillingHelper (Play
 * subscription) store in the preferences.
 */
object LicenseUtils {
    private const val NO_LICENSE = 0
    private const val LICENSE_TIME_BOUND = 1
    private const val LICENSE_LIFETIME = 2

    /**
     * [NO_LICENSE] (0) when no licence is held, otherwise [LICENSE_TIME_BOUND] (a key stored under
     * "license") or [LICENSE_LIFETIME]. LicenseRepository stores no key for a lifetime licence,
     * only "is_life_time", and a later refusal does not reset that flag but does clear
     * "prealtime", so a lifetime licence counts only while "prealtime" is still set.
     */
    fun hasLicense(): Int {
        val key = Utils.getString(Constants.KEY_LICENSE, "") ?: ""
        // Any non-empty key wins over the lifetime flags, so a key plus lifetime still gives 1.
        if (key.isNotEmpty()) {
            return LICENSE_TIME_BOUND
        }
        // Both flags must be true; lifetime with prealtime cleared gives 0.
        if (Utils.getBoolean("is_life_time", false) && Utils.getBoolean(Constants.KEY_PREALTIME, false)) {
            return LICENSE_LIFETIME
        }
        return NO_LICENSE
    }

    /**
     * True when BillingHelper has recorded an active subscription SKU.
     */
    fun isPremium(): Boolean {
        return BillingHelper.getActiveSku() != ""
    }
}
