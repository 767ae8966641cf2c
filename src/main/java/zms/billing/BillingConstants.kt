/*
 * Holds the subscription SKU ids and hands them out as a list chosen by billing type.
 */
package zms.billing

import com.android.billingclient.api.BillingClient

/**
 * The SKU ids offered on the premium screen.
 */
object BillingConstants {
    private const val SKU_PREMIUM_YEARLY = "premium_yearly"
    private const val SKU_PREMIUM_MONTHLY = "premium_monthly"

    /**
     * Subscriptions: yearly at index 0 and monthly at index 1, the order PremiumActivity reads.
     * There are no in-app products, so INAPP (or any other type) gives an empty list.
     * The only caller passes false for [flag]; there is no other list, so it changes nothing.
     */
    fun getSkuList(@BillingClient.SkuType billingType: String, flag: Boolean): List<String> {
        // The comparison is by string content, so any type text other than the SUBS constant's
        // value gives the empty list.
        return if (billingType == BillingClient.SkuType.SUBS) {
            listOf(SKU_PREMIUM_YEARLY, SKU_PREMIUM_MONTHLY)
        } else {
            emptyList()
        }
    }
}
