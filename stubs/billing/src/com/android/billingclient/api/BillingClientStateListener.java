/*
 * Stand-in for the Play billing client's connection listener (the served library needs the Play
 * Store's billing service). No nullability annotations, so Kotlin may override either way.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
