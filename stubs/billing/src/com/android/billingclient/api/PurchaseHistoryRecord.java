/*
 * Stand-in for the Play billing client's PurchaseHistoryRecord (the served library needs the Play
 * Store's billing service): one past purchase, as listed by queryPurchaseHistoryAsync.
 */
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
