/*
 * Holds one SkuDetails value for the whole app and hands out the BillingLifecycle instance bound
 * to it.
 */
package jp.co.telvezo.aicfm

import android.app.Application
import com.android.billingclient.api.SkuDetails
import jp.co.telvezo.aicfm.billing.BillingLifecycle

class AICMApplication : Application() {

    var skuDetails : SkuDetails? = null

    val billingLifecycle: BillingLifecycle
        get() = BillingLifecycle.getInstance(this)
}
