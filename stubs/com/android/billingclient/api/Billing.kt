// Stand-in for Google Play Billing (com.android.billingclient 3.x), which is not served and whose
// billing service cannot be had here: the store answers unpaid. Setup succeeds, the product can be
// queried, the purchase history is empty and a launched purchase flow ends cancelled.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: List<Purchase>?)
}

interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billinResult: BillingResult, purchaseList: List<PurchaseHistoryRecord>?)
}

class Purchase(val purchaseState: Int, val isAcknowledged: Boolean, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class PurchaseHistoryRecord(val sku: String)

class SkuDetails(val sku: String, val title: String, val price: String)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails?) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/**
 * Answers on the main thread, as the billing library does.
 */
open class BillingClient(val listener: PurchasesUpdatedListener) {
    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * A missing listener fails here with a NullPointerException, and enablePendingPurchases is
         * not required; the Play Billing 3.x builder throws IllegalArgumentException in both
         * cases.
         */
        fun build() = BillingClient(listener!!)
    }

    protected fun onMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    open fun startConnection(listener: BillingClientStateListener) =
        onMain { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }

    open fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        onMain { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), emptyList()) }

    /**
     * Every requested SKU comes back with the same fixed title and price, unlike the store, which
     * returns details only for products it knows.
     */
    open fun querySkuDetailsSync(params: SkuDetailsParams) =
        SkuDetailsResult(BillingResult(BillingResponseCode.OK), params.skusList.map { SkuDetails(it, "Remove ads", "1.99") })

    open fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        onMain { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * The token is ignored and the answer is always ITEM_NOT_OWNED, whereas the library
     * acknowledges a purchase the user owns.
     */
    open fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        onMain { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED)) }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = querySkuDetailsSync(params)
