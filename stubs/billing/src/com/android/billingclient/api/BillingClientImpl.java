/*
 * Stand-in for the Play billing client's implementation: the served library needs the Play Store's
 * billing service, which isn't there, so this one answers unpaid. Setup succeeds; one product is
 * offered per requested id at STORE_PRICE; there are no purchases and no history; a launched
 * purchase flow ends as USER_CANCELED with no purchases. Every listener is called later on the
 * main looper, never from inside the call.
 *
 * ONLY TEST CODE MAY FILL the two static lists below (app code must never touch them); both are
 * empty by default, which is what makes the app see an unpaid user:
 *  - ownedPurchases: what queryPurchases returns, and (as history records) what
 *    queryPurchaseHistoryAsync returns;
 *  - nextFlowPurchases: if not empty when launchBillingFlow is called, the flow ends OK with these
 *    purchases instead of USER_CANCELED; they are then moved into ownedPurchases.
 * A test that fills them should clear() both when it ends, since they are static.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClientImpl extends BillingClient {

    /** The price string of every product this stand-in offers. */
    public static final String STORE_PRICE = "\uFFE5500";

    /** Test hook only: purchases the user owns. Empty by default. */
    public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();

    /** Test hook only: purchases the next launched flow completes with. Empty by default. */
    public static final List<Purchase> nextFlowPurchases = new CopyOnWriteArrayList<>();

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    BillingClientImpl(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @Override
    public boolean isReady() {
        return state == CONNECTED;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CONNECTED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        if (state == CLOSED) {
            mainHandler.post(() -> listener.onBillingSetupFinished(
                    result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed")));
            return;
        }
        state = CONNECTING;
        mainHandler.post(() -> {
            if (state != CONNECTING) {
                return; // ended before the connection came up
            }
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    @Override
    public void endConnection() {
        state = CLOSED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        List<String> skus = params.getSkusList();
        if (skus != null) {
            for (String sku : skus) {
                details.add(new SkuDetails(sku, STORE_PRICE));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""),
                new ArrayList<>(ownedPurchases));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : ownedPurchases) {
            records.add(new PurchaseHistoryRecord());
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        if (params == null || params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails given");
        }
        if (nextFlowPurchases.isEmpty()) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "The user canceled"), null));
        } else {
            final List<Purchase> bought = new ArrayList<>(nextFlowPurchases);
            nextFlowPurchases.clear();
            ownedPurchases.addAll(bought);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.OK, ""), Collections.unmodifiableList(bought)));
        }
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
    }
}
