/*
 * Wraps a Play Billing client for one activity: construction connects to the billing service and,
 * on success, tells the listener setup is done and queries owned in-app and subscription
 * purchases. Requests go through executeServiceRequest, which runs them at once when connected or
 * reconnects first and runs them as the success callback. Purchases from the client or from a
 * query are signature-checked, acknowledged if needed, collected in purchaseList, then handed to
 * BillingHelper and the updates listener. purchaseList is shared: a query clears it before
 * refilling, while client updates append to it.
 */
package zms.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.fenremex.msecurity.App
import com.fenremex.msecurity.util.Utils
import java.io.IOException
import zms.billing.utils.SecurityUtils

/**
 * Registered in init as the client's purchases listener, so Play delivers purchase changes to
 * onPurchasesUpdated below.
 */
class BillingManager(callerActivity: Activity, updatesListener: BillingUpdatesListener) : PurchasesUpdatedListener {

    val BILLING_MANAGER_NOT_INITIALIZED = -1
    val TAG = "BillingManager"
    var billingClient: BillingClient
    /**
     * Read once at construction and used only by verifyValidSignature.
     */
    private val BASE_64_ENCODED_PUBLIC_KEY = Utils.getLicenceKey()
    private var billingUpdatesListener: BillingUpdatesListener
    private var activity: Activity?
    private val purchaseList: MutableList<Purchase>
    private val context: Context
    /**
     * Set true only by an OK setup callback and false on disconnect; executeServiceRequest decides
     * from it whether to reconnect.
     */
    private var isServiceConnected: Boolean = false
    /**
     * Tokens are added and never removed, so each token is sent for consumption at most once per
     * manager, even if that consume fails.
     */
    private val tokensToBeConsumed: MutableSet<String> = HashSet()
    /**
     * Stays -1 until the first setup callback, then holds the latest setup response code, written
     * after any success work has run.
     */
    var billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED
        private set

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()

        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * Reassigned on every querySkuDetailsAsync run, so it only refers to the most recent query's
     * wrapper.
     */
    private lateinit var skuDetailsResponseListener: SkuDetailsResponseListener

    fun getBillingManagerNotInitialized(): Int {
        return BILLING_MANAGER_NOT_INITIALIZED
    }

    init {
        billingUpdatesListener = updatesListener
        purchaseList = ArrayList()
        activity = callerActivity
        // The client is built on the application context; App.getContext() is used only when
        // activity is null, and a null from it throws NullPointerException.
        context = if (activity != null) activity!!.applicationContext else App.getContext() ?: throw NullPointerException()
        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

        // Runs before the initial purchases query, because startServiceConnection calls this
        // runnable before queryPurchases.
        startServiceConnection(Runnable { billingUpdatesListener.onBillingClientSetupFinished() })
    }

    override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: List<Purchase>?) {
        // Non-OK results, such as a cancelled flow, are dropped without notifying the listener.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases?.let {
                for (purchase in it) {
                    handlePurchase(purchase)
                }
            }

            // Both receive the whole accumulated list, not just the new purchases; when purchases
            // is null they still get the current list.
            BillingHelper.handlePurchases(purchaseList)
            billingUpdatesListener.onPurchasesUpdated(purchaseList)
        }
    }

    fun initiatePurchaseFlow(skuDetails: SkuDetails) {

        executeServiceRequest(Runnable {

            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                    .build()

            // Needs a non-null activity to host the purchase screen.
            billingClient.launchBillingFlow(activity!!, flowParams)
        })

    }

    fun querySkuDetailsAsync(@BillingClient.SkuType itemType: String,
                             skuList: List<String>, listener: SkuDetailsResponseListener) {
        executeServiceRequest(Runnable {
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)
            // Forwards the result unchanged to the caller's listener.
            skuDetailsResponseListener = object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult,
                                                  skuDetailsList: List<SkuDetails>?) {
                    listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                }
            }
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener)
        })
    }

    fun consumeAsync(consumeParams: ConsumeParams) {
        // A repeated token returns here without a second request.
        if (tokensToBeConsumed.contains(consumeParams.purchaseToken)) {
            return
        }
        tokensToBeConsumed.add(consumeParams.purchaseToken)
        // The consume result is ignored.
        val onConsumeListener = object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult,
                                           purchaseToken: String) {
            }
        }

        executeServiceRequest(Runnable {
            billingClient.consumeAsync(consumeParams, onConsumeListener)
        })
    }

    /**
     * An IOException from verification counts as an invalid signature.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            SecurityUtils.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun handlePurchase(purchase: Purchase) {

        val originalJson = purchase.originalJson
        val signature = purchase.signature

        // A purchase failing verification is neither acknowledged nor added to purchaseList.
        if (!verifyValidSignature(originalJson, signature)) {
            // Invalid purchase
            return
        }
        // else ok to continue with purchase
        if (!purchase.isAcknowledged) {
            // Acknowledgement is asynchronous; the purchase is added below whatever its outcome,
            // and when disconnected the acknowledgement waits for reconnection.
            executeServiceRequest(Runnable {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                val listener = object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(it: BillingResult) {
                        if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG,"Purchase acknowledged")
                        }
                    }
                    
                }
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener)
            })
        }
        purchaseList.add(purchase)
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener.
     */
    private fun onQueryPurchasesFinished(billingResult: BillingResult, result: Purchase.PurchasesResult) {

        // Quit on a bad result code
        if ((result.responseCode != BillingClient.BillingResponseCode.OK)) {
            // On failure purchaseList keeps its previous contents and the listener is not called.
            Log.w(TAG, "Billing client was null or result code (" + result.responseCode + ") was bad - quitting")
            return
        }

        // Update the UI and purchases inventory with new list of purchases
        purchaseList.clear()
        // The billingResult is the one passed to queryPurchases; from startServiceConnection it is
        // always OK, so onPurchasesUpdated accepts it and reports only the queried purchases.
        onPurchasesUpdated(billingResult, result.purchasesList)
    }

    fun areSubscriptionsSupported(): Boolean {
        // Synchronous check; requires a connected client.
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult.responseCode != BillingClient
                        .BillingResponseCode.OK) {
            Log.w(TAG, "Subscription support error code: " + billingResult.responseCode)
        }
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    fun queryPurchases(billingResult: BillingResult) {
        executeServiceRequest(Runnable {
            // Synchronous query of cached in-app purchases.
            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            if (areSubscriptionsSupported()) {
                val subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                if ((subscriptionResult.responseCode == BillingClient.BillingResponseCode.OK)) {
                    // Subscriptions are merged into the in-app result so one list reaches
                    // onQueryPurchasesFinished, e.g. 1 in-app plus 2 subscriptions gives 3
                    // entries. The merged result is still judged by the in-app response code.
                    purchasesResult.purchasesList!!.addAll(subscriptionResult.purchasesList!!)
                }
            } else if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // These two branches run only when subscriptions are unsupported.
                Log.i(TAG, "Skipped subscription purchases query since they are not supported")
            } else {
                Log.e(TAG, "queryPurchases error code: " + purchasesResult.responseCode)
            }
            onQueryPurchasesFinished(billingResult, purchasesResult)
        })
    }

    fun destroy() {

    }

    /**
     * Each call starts a new connection attempt; on a non-OK setup the runnable is dropped and
     * isServiceConnected is left unchanged.
     */
    fun startServiceConnection(executeOnSuccess: Runnable) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Set before the runnable so requests made inside it run directly instead of
                    // reconnecting again.
                    isServiceConnected = true
                    executeOnSuccess.run()
                    // Every successful connection, including reconnects triggered by
                    // executeServiceRequest, refreshes the purchase list.
                    queryPurchases(billingResult)
                }
                billingClientResponseCode = billingResult.responseCode
            }

            override fun onBillingServiceDisconnected() {
                isServiceConnected = false
            }
        })
    }

    fun getPrices(responseListener: SkuDetailsResponseListener) {
        // Only subscription SKUs are priced.
        val skuList = BillingConstants.getSkuList(BillingClient.SkuType.SUBS, false)
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, responseListener)
    }

    private fun executeServiceRequest(runnable: Runnable) {
        if (isServiceConnected) {
            runnable.run()
        } else {
            // When disconnected, the request runs only if the new connection succeeds, and that
            // connection also triggers a purchases query.
            startServiceConnection(runnable)
        }
    }

    companion object {

        /**
         * Premium means BillingHelper reports a non-empty active SKU.
         */
        fun isUserPremium(): Boolean {
            val skuName = BillingManager.getSkuName()
            return skuName != ""
        }

        private fun getSkuName(): String {
            return BillingHelper.getActiveSku()

        }
    }
}
