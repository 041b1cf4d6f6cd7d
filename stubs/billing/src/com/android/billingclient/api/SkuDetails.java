/*
 * Stand-in for the Play billing client's SkuDetails (the served library needs the Play Store's
 * billing service): a product id and its display price, which is all the app reads.
 */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
