/*
 * Tests the ad-removal purchase flow of PurchaseManager against TestStore, a BillingClient
 * subclass whose answers are fixed by its constructor and posted through onMain. manager builds a
 * SettingActivity and a PurchaseManager that counts errors, then replaces its private
 * billingClient with a TestStore. The TestStore is built on the manager's own purchases listener,
 * so store callbacks reach the manager as a client's would. Each test then checks the ad
 * preference, the error count and, for retries, the number of connections attempted.
 */
package net.lanneza.ar

import android.app.Activity
import android.widget.Button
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
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.activities.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import unnamed.PreferenceManager

/**
 * A store that answers as the test says; only test code makes a purchase paid.
 */
class TestStore(
    listener: PurchasesUpdatedListener,
    private val setup: Int = BillingResponseCode.OK,
    private val launch: Int = BillingResponseCode.OK,
    private val flow: Int = BillingResponseCode.OK,
    private val purchase: Purchase = Purchase(Purchase.PurchaseState.PURCHASED, false, "token"),
    private val history: List<PurchaseHistoryRecord> = emptyList(),
    private val disconnects: Boolean = false
) : BillingClient(listener) {
    /**
     * Counts startConnection calls; the retry test reads it.
     */
    var connections = 0

    override fun startConnection(listener: BillingClientStateListener) {
        connections++
        onMain { if (disconnects) listener.onBillingServiceDisconnected() else listener.onBillingSetupFinished(BillingResult(setup)) }
    }

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        onMain { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), history) }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Only a launch result of OK delivers a purchase update, with flow as its code and the
        // single configured purchase; the launch result itself is returned at once.
        if (launch == BillingResponseCode.OK) onMain { this.listener.onPurchasesUpdated(BillingResult(flow), listOf(purchase)) }
        return BillingResult(launch)
    }

    /**
     * Acknowledgement always reports OK.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        onMain { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
}

class PurchaseTest : WithData() {
    private lateinit var activity: AppCompatActivity
    /**
     * Read from the preference each time, so every check sees the current value.
     */
    private val adsEnabled get() = PreferenceManager.getInstance(activity).isAdEnabled()
    private var errors = 0

    /** Lets the purchase flow run through its main-thread and background steps. */
    private fun settle() {
        runFor(1000)
        // The sleep between the two runs gives background threads real time to finish before the
        // main-thread steps they posted are run.
        Thread.sleep(200)
        runFor(1000)
    }

    private fun manager(store: (PurchasesUpdatedListener) -> TestStore): Pair<PurchaseManager, TestStore> {
        activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val manager = PurchaseManager(activity) { errors++ }
        // billingClient is private, so the field is made accessible in order to replace it.
        val client = PurchaseManager::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        // The store reuses the listener of the client it replaces, so purchase updates still reach
        // this manager.
        val test = store(manager.field<BillingClient>("billingClient").listener)
        client.set(manager, test)
        return manager to test
    }

    @Test
    fun removeAdsButtonRunsThePurchaseAndTheStandInStoreLeavesAdsOn() {
        activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // With no TestStore swapped in, a tap on "Remove ads" leaves ads on and shows no toast.
        labelled<Button>(activity.window.decorView, "Remove ads").performClick()
        settle()
        assertTrue(adsEnabled)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun boughtAndAcknowledgedOrAlreadyOwnedTurnsAdsOffAndCancelledChangesNothing() {
        // A cancelled flow leaves ads on.
        manager { TestStore(it, flow = BillingResponseCode.USER_CANCELED) }.first.startBillingConnection()
        settle()
        assertTrue(adsEnabled)
        // A purchase built with true as its second argument also leaves ads on.
        manager { TestStore(it, purchase = Purchase(Purchase.PurchaseState.PURCHASED, true, "token")) }.first.startBillingConnection()
        settle()
        assertTrue(adsEnabled)
        // The default PURCHASED purchase, acknowledged through the store, turns ads off.
        manager { TestStore(it) }.first.startBillingConnection()
        waitUntil { !adsEnabled }
        // Ads are switched back on so that the next case starts from the same state.
        PreferenceManager.getInstance(activity).setAdsEnabled(true)
        manager { TestStore(it, flow = BillingResponseCode.ITEM_ALREADY_OWNED) }.first.startBillingConnection()
        waitUntil { !adsEnabled }
        // None of these four cases counts as an error.
        assertEquals(0, errors)
    }

    @Test
    fun failedSetupOrLaunchCallsOnError() {
        // A setup code other than OK calls onError once; a failed launch calls it a second time,
        // and ads stay on.
        manager { TestStore(it, setup = BillingResponseCode.BILLING_UNAVAILABLE) }.first.startBillingConnection()
        waitUntil { errors == 1 }
        manager { TestStore(it, launch = BillingResponseCode.ERROR) }.first.startBillingConnection()
        waitUntil { errors == 2 }
        assertTrue(adsEnabled)
    }

    @Test
    fun mainScreenRestoresPurchasesOnce() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main screen marks the purchase history as checked; ads stay on because its history
        // holds no matching record.
        waitUntil { PreferenceManager.getInstance(activity).purchaseHistoryChecked }
        assertTrue(adsEnabled)
        // A history holding a "remove_ads" record among others turns ads off.
        val (manager, _) = manager { TestStore(it, history = listOf(PurchaseHistoryRecord("other"), PurchaseHistoryRecord("remove_ads"))) }
        manager.queryPurchases()
        waitUntil { !adsEnabled }
    }

    @Test
    fun disconnectsRetryAtMostSevenTimes() {
        val (manager, store) = manager { TestStore(it, disconnects = true) }
        manager.queryPurchases()
        runFor(1000)
        // Each disconnect leads to a reconnect: one first connection plus seven retries gives 8,
        // and the history is never marked checked.
        assertEquals(8, store.connections)
        assertFalse(PreferenceManager.getInstance(activity).purchaseHistoryChecked)
    }
}
