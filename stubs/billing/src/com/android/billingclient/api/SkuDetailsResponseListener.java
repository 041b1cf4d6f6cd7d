/*
 * Stand-in for the Play billing client's product-details listener (the served library needs the
 * Play Store's billing service). No nullability annotations, so Kotlin may override either way.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
