/*
 * Wraps one Play Billing client for subscriptions and reports its results to two optional
 * callbacks. A lifecycle owner drives it. ON_CREATE builds the client and starts connecting, and
 * once setup returns OK the code fetches the subscription product details, the current purchases
 * and the purchase history. The product details are stored on the application object. A purchase
 * is started from an activity using those stored details, and its outcome arrives through
 * onPurchasesUpdated. The receipt JSON and signature of the first purchase are Base64-encoded
 * before being passed to a callback. ON_DESTROY clears both callbacks and ends the connection, so
 * listeners must be set again after the next create.
 */
package jp.co.telvezo.aicfm.billing

import android.app.Activity
import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import jp.co.telvezo.aicfm.AICMApplication
import jp.co.telvezo.aicfm.util.getLogTag

/**
 * One instance per process, obtained through getInstance. It acts as its own purchase, connection
 * and product-details listener, so every client response comes back into its own methods.
 */
class BillingLifecycle private constructor(private val app: Application) :
        LifecycleObserver,
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener {
    /**
     * Assigned in create. Calling destroy or any query before create throws, because the lateinit
     * property is still unset.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Receives the result of queryPurchases; while it is null, that result is dropped.
     */
    var getPurchaseInfoCallback: GetPurchaseInfoCallback? = null
    /**
     * Receives purchase-flow outcomes, history results and history errors.
     */
    var purchaseActivityCallback: PurchaseActivityCallback? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        Log.d(getLogTag(), "ON_CREATE")
        billingClient = BillingClient.newBuilder(app.applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()

        // A freshly built client is not yet connected, so this branch runs on each create; the
        // connection result arrives in onBillingSetupFinished.
        if (!billingClient.isReady) {
            Log.d(getLogTag(), "BillingClient: Start connection...")
            billingClient.startConnection(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        Log.d(getLogTag(), "ON_DESTROY")
        // Callbacks are cleared only when the client is ready, so a destroy before setup completes
        // leaves them set and does not end the connection.
        if (billingClient.isReady) {
            Log.d(getLogTag(), "BillingClient can only be used once -- closing connection")
            getPurchaseInfoCallback = null
            purchaseActivityCallback = null
            billingClient.endConnection()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(getLogTag(), "onBillingSetupFinished: $responseCode $debugMessage")
        // All three queries need a connected client, so they run only after an OK setup; any other
        // code leaves no product details or purchase info.
        if (responseCode == BillingResponseCode.OK) {
            querySkuDetails()
            queryPurchases()
            queryPurchaseHistoryAsync()
        }
    }

    override fun onBillingServiceDisconnected() {

    }

    /**
     * Requests details for the single subscription product id; the reply is delivered to
     * onSkuDetailsResponse.
     */
    fun querySkuDetails() {
        Log.d(getLogTag(), "querySkuDetails")
        val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(listOf("jp.co.telvezo.aicamera.mobile.inapp.standard"))
                .build()
        params?.let {
            Log.i(getLogTag(), "querySkuDetailsAsync")
            billingClient.querySkuDetailsAsync(it, this)
        }
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>?) {
        // Only the first entry is kept, since one product id is requested; a null or empty list
        // leaves any previously stored details unchanged.
        if (skuDetailsList != null) {
            if (skuDetailsList.isEmpty()) {
                return
            }
            // Process the result
            (app as AICMApplication).skuDetails = skuDetailsList[0]
        }
    }

    fun queryPurchases() {
        if (!billingClient.isReady) {
            Log.e(getLogTag(), "queryPurchases: BillingClient is not ready")
        }
        Log.d(getLogTag(), "queryPurchases: SUBS")
        // Returns its result directly, unlike the other queries here, which answer through
        // listeners.
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        if (result == null) {
            Log.i(getLogTag(), "queryPurchases: null purchase result")
        } else {
            // A null or empty list is reported as (null, null), the same signal as having no
            // subscription.
            if (result.purchasesList.isNullOrEmpty()) {
                Log.i(getLogTag(),"queryPurchases: null purchase list")
                getPurchaseInfoCallback?.getPurchaseInfo(null, null)
            } else {
                // Only the first purchase is sent; its JSON and signature are turned into UTF-8
                // bytes and then Base64 without line breaks, so the three bytes of "abc" become
                // "YWJj".
                val receiptData = Base64.encodeToString(result.purchasesList!![0].originalJson.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val signature = Base64.encodeToString(result.purchasesList!![0].signature.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                getPurchaseInfoCallback?.getPurchaseInfo(receiptData, signature)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        if (billingResult == null) {
            Log.wtf(getLogTag(), "onPurchasesUpdated: null BillingResult")
        } else {
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            Log.d(getLogTag(), "onPurchasesUpdated: $responseCode $debugMessage")
            // Any non-OK code, including a user cancellation, reaches the callback as (null,
            // null), the same as every other failure.
            if (responseCode != BillingResponseCode.OK) {
                Log.d(getLogTag(), "$debugMessage,responseCode=$responseCode.toString()")
                purchaseActivityCallback?.updatePurchase(null, null)
            } else if (purchases == null) {
                Log.d(getLogTag(), "onPurchasesUpdated: null purchase list")
            } else {
                Log.d(getLogTag(), "onPurchasesUpdated: Success")
                val receiptData = Base64.encodeToString(purchases[0].originalJson.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val signature = Base64.encodeToString(purchases[0].signature.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                purchaseActivityCallback?.updatePurchase(receiptData, signature)
            }
        }
    }

    private val purchaseHistoryResponseListener =
            PurchaseHistoryResponseListener { billingResult, purchaseHistoryRecords ->
                Log.d(getLogTag(), "****responseCode=" + billingResult.responseCode)
                // Only SERVICE_UNAVAILABLE is reported as an error; every other code falls through
                // to the record check.
                if (billingResult.responseCode == BillingResponseCode.SERVICE_UNAVAILABLE) {
                    purchaseActivityCallback?.queryPurchaseHistoryAsyncError(billingResult.responseCode)
                    return@PurchaseHistoryResponseListener
                }
                // No history records gives true for isTrial, meaning no earlier subscription; one
                // or more records gives false.
                if (purchaseHistoryRecords == null || purchaseHistoryRecords.isEmpty()) {
                    purchaseActivityCallback?.queryPurchaseHistoryAsyncCallback(true)
                } else {
                    purchaseActivityCallback?.queryPurchaseHistoryAsyncCallback(false)
                }
            }

    fun queryPurchaseHistoryAsync() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, purchaseHistoryResponseListener)
    }

    /**
     * Does nothing until onSkuDetailsResponse has stored details; the purchase result comes later
     * through onPurchasesUpdated, not from this call.
     */
    fun startPurchase(activity: Activity) {
        (app as AICMApplication).skuDetails?.let {
            // SkuDetailsオブジェクトを指定してBillingFlowParamsオブジェクトの作成
            val params: BillingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(it)
                    .build()
            // 上記で作成したBillingFlowParamsオブジェクトを指定し、起動
            val responseCode = billingClient.launchBillingFlow(
                    activity,
                    params
            )
            // Logs only the launch response code, not the purchase outcome.
            Log.d(getLogTag(), responseCode.responseCode.toString())
        }
    }

    interface GetPurchaseInfoCallback {
        fun getPurchaseInfo(receiptData: String?, signature: String?)
    }

    interface PurchaseActivityCallback {
        fun updatePurchase(receiptData: String?, signature: String?)
        fun queryPurchaseHistoryAsyncCallback(isTrial: Boolean)
        fun queryPurchaseHistoryAsyncError(errorCode: Int)
    }

    companion object {
        @Volatile private var INSTANCE: BillingLifecycle? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check under the lock keeps two threads from both building one; the app passed
         * on later calls is ignored.
         */
        fun getInstance(app: Application): BillingLifecycle = INSTANCE
                ?: synchronized(this) {
                    INSTANCE ?: BillingLifecycle(app).also { INSTANCE = it }
                }
    }
}
