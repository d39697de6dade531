/*
 * Wraps the Play Billing client for one in-app product, whose id is the remove_ad_id string
 * resource, and turns ads off in preferences once ownership is confirmed. queryPurchases connects
 * and scans the purchase history to restore that setting. startBillingConnection connects and then
 * runs removeAds, which launches the purchase flow. The result of a purchase arrives in
 * purchasesUpdatedListener, which passes it to handlePurchase; that method acknowledges the
 * purchase and then calls disableAds. Both connect methods share purchaseRetryCount to limit
 * reconnection attempts.
 */
package net.lanneza.ar

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import unnamed.Coroutines
import unnamed.Logger
import unnamed.PreferenceManager

/**
 * onError defaults to a no-op. It is invoked when billing setup fails in startBillingConnection or
 * when launching the purchase flow does not return OK.
 */
class PurchaseManager(val activity: AppCompatActivity, val onError: () -> Unit = {}) {
    // Shared by both connect methods and never reset, so retries stop for the rest of this
    // instance once it reaches 7.
    var purchaseRetryCount = 0

    private val purchasesUpdatedListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: List<Purchase>?) {
            Logger.log("purchasesUpdatedListener billingResult.responseCode: ${billingResult.responseCode}")
            // Codes other than these three are ignored. ITEM_ALREADY_OWNED counts as proof of
            // ownership and disables ads directly, without an acknowledgement.
            if (billingResult.responseCode == BillingResponseCode.OK && purchasesList != null) {
                for (purchase in purchasesList) {
                    handlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                Logger.log("BillingResponseCode.USER_CANCELED")
            } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                Logger.log("BillingResponseCode.ITEM_ALREADY_OWNED")
                disableAds()
            }
        }
    }

    // Built at construction. With pending purchases enabled, PENDING purchases can reach the
    // listener, and handlePurchase ignores them until they become PURCHASED.
    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    private fun disableAds() {
        Logger.log("disabling ads in preferences")
        // setAdsEnabled returns a Boolean; when the first call returns false, it is tried exactly
        // once more.
        if (!PreferenceManager.getInstance(App.context).setAdsEnabled(false)) {
            PreferenceManager.getInstance(App.context).setAdsEnabled(false)
        }
    }

    fun queryPurchases() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // On disconnect, starts a fresh connection attempt while below the shared limit of
                // 7.
                if (purchaseRetryCount < 7) {
                    queryPurchases()
                    purchaseRetryCount++
                }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Queries INAPP history only after a successful setup. When setup is not OK,
                    // nothing happens and onError is not called.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, object : PurchaseHistoryResponseListener {
                        override fun onPurchaseHistoryResponse(billinResult: BillingResult, purchaseList: List<PurchaseHistoryRecord>?) {
                            if (billinResult.responseCode == BillingResponseCode.OK) {
                                if (purchaseList != null) {
                                    for (purchase in purchaseList) {
                                        // Any history record whose sku matches the product id
                                        // disables ads; duplicate matches just repeat the same
                                        // write.
                                        if (purchase.sku == activity.getString(R.string.remove_ad_id)) {
                                            disableAds()
                                        }
                                    }
                                    // Set whenever history came back OK and non-null, even if no
                                    // record matched, so it marks that the check completed, not
                                    // that the product is owned.
                                    PreferenceManager.getInstance(activity).purchaseHistoryChecked = true
                                }
                            } else {
                                Logger.log("PurchaseHistoryResponseListener is not OK")
                            }
                        }
                    })
                }
            }
        })
    }

    fun handlePurchase(purchase: Purchase) {
        Logger.log("handlePurchase purchase.purchaseState: ${purchase.purchaseState}")
        // Only PURCHASED is handled. PENDING purchases are skipped, and already acknowledged
        // purchases leave preferences unchanged here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Logger.log("handlePurchase purchase.isAcknowledged: ${purchase.isAcknowledged}")
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                Coroutines.io {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), AcknowledgePurchaseResponseListener { billingResult ->
                        Logger.log("acknowledgePurchase billingResult: $billingResult")
                        Logger.log("acknowledgePurchase billingResult.responseCode: ${billingResult.responseCode}")
                        // Ads are disabled only after the acknowledgement succeeds; a failed
                        // acknowledgement is logged and dropped.
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            disableAds()
                        }
                    })
                }
            }
        }
    }

    // Needs a connected client, so it is called from startBillingConnection after setup succeeds.
    // It queries details for the single product id.
    suspend fun removeAds() {
        val skuId = activity.getString(R.string.remove_ad_id)
        val skuList = ArrayList<String>()
        skuList.add(skuId)
        var params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)

        // querySkuDetails is the billing KTX suspend extension; it runs on the IO dispatcher while
        // this coroutine waits.
        val skuDetailsListResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }
        val skuDetailsList: List<SkuDetails>? = skuDetailsListResult.skuDetailsList
        if (skuDetailsList != null) {
            for (skuDetails in skuDetailsList) {
                Logger.log("-----------------------")
                Logger.log("sku title: ${skuDetails.title}")
                Logger.log("sku sku: ${skuDetails.sku}")
                Logger.log("sku price: ${skuDetails.price}")
            }
        }
        // Picks the details whose sku equals the product id. If the list is null or has no match,
        // the method returns silently without calling onError.
        val skuDetails: SkuDetails? = skuDetailsList?.firstOrNull() {
            it.sku == skuId
        }
        if (skuDetails != null) {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            // Only the launch result is checked here; the purchase outcome arrives later through
            // purchasesUpdatedListener.
            val responseCode = billingClient.launchBillingFlow(activity, flowParams)
            if (responseCode.responseCode != BillingResponseCode.OK) {
                onError()
            }
        }
    }

    // Entry point for buying the product: connect first, then launch the purchase flow once setup
    // reports OK.
    fun startBillingConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                if (purchaseRetryCount < 7) {
                    startBillingConnection()
                    purchaseRetryCount++
                }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // removeAds suspends, so it is started from a coroutine via the Coroutines
                    // helper.
                    Coroutines.main {
                        removeAds()
                    }
                } else {
                    onError()
                }
            }
        })
    }
}
