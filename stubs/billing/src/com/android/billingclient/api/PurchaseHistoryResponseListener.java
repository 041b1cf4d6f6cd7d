/*
 * Stand-in for the Play billing client's purchase-history listener (the served library needs the
 * Play Store's billing service). No nullability annotations, so Kotlin may override either way.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
