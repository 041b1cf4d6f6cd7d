/*
 * Stand-in for the Play billing client's PurchaseHistoryRecord (the served library needs the Play
 * Store's billing service): one past purchase, as listed by queryPurchaseHistoryAsync. The app
 * only counts the records, so a record carries nothing.
 */
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    PurchaseHistoryRecord() {
    }
}
