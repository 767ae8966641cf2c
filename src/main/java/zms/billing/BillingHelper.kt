/*
 * Turns a list of verified purchases into the stored subscription state. It picks one active SKU,
 * writes it to preferences, and updates three premium flags unless a licence already governs them.
 * getActiveSku reads back whatever handlePurchases last stored, so callers see the previous result
 * until it runs again.
 */
package zms.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.fenremex.msecurity.util.Constants
import com.fenremex.msecurity.util.Utils
import zms.billing.utils.LicenseUtils

/**
 * Keeps the active subscription SKU in the preferences (key "active_sku_sub").
 */
object BillingHelper {

    /**
     * Takes the purchases BillingManager has already verified and records the SKU of the first
     * purchased (not pending) subscription among them, or "" when there is none, so a lapsed
     * subscription is cleared by the next query. The premium flags follow it, unless a licence
     * key or lifetime licence holds them.
     */
    fun handlePurchases(purchases: List<Purchase>) {
        val subscriptionSkus = BillingConstants.getSkuList(BillingClient.SkuType.SUBS, false)
        var activeSku = ""
        for (purchase in purchases) {
            // Pending or unspecified purchases are skipped, so an unpaid subscription never
            // becomes the active SKU.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }
            val sku = purchase.skus.firstOrNull { it in subscriptionSkus }
            if (sku != null) {
                activeSku = sku
                break
            }
        }
        Utils.setString(Constants.KEY_ACTIVE_SUB_SKU, activeSku)
        // The premium work reads these flags, as LicenseRepository sets them for a licence key.
        val subscribed = activeSku != ""
        // With a subscription the flags are set true. Without one they are cleared only when
        // hasLicense is 0; for example, an empty list with a stored key leaves them untouched.
        if (subscribed || LicenseUtils.hasLicense() == 0) {
            Utils.setBoolean(Constants.KEY_PREALTIME, subscribed)
            Utils.setBoolean(Constants.KEY_PANTIKEYLOGGER, subscribed)
            Utils.setBoolean(Constants.KEY_PAUTOUPDATE, subscribed)
        }
    }

    /**
     * The recorded subscription SKU, "" when none.
     */
    fun getActiveSku(): String {
        return Utils.getString(Constants.KEY_ACTIVE_SUB_SKU, "") ?: ""
    }
}
