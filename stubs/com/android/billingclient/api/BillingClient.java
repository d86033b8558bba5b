/*
 * Stand-in for Google Play Billing's BillingClient (the Play Billing library is not served). The
 * store's one-time products are the static catalogue, empty by default; nothing is ever owned, and
 * the purchase flow ends unpaid. Every answer is posted to the main thread, never given inside the
 * call that asked.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingClient {
    /** The store's products by id, filled by a test or the start example. */
    public static final Map<String, ProductDetails> catalogue = new HashMap<>();

    /** UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND */
    private static final int PRODUCT_NOT_FOUND = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Every feature asked about is supported once connected. */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        BillingResult result = result(BillingResponseCode.OK, "");
        QueryProductDetailsResult answer = new QueryProductDetailsResult();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null) {
                    answer.productDetailsList.add(details);
                } else {
                    answer.unfetchedProductList.add(new UnfetchedProduct(product.productId, PRODUCT_NOT_FOUND));
                }
            }
        }
        main.post(() -> l.onProductDetailsResponse(result, answer));
    }

    /** The flow opens and later ends without payment: the listener gets USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result(BillingResponseCode.OK, "");
        if (ready) {
            Log.i("BillingClient", "purchase flow opened for "
                    + params.productDetailsParamsList.get(0).productDetails.getProductId());
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                    "The purchase flow ended without payment."), null));
        }
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        BillingResult result = result(BillingResponseCode.OK, "");
        main.post(() -> l.onQueryPurchasesResponse(result, new ArrayList<>()));
    }

    /** Nothing is owned, so every token is unknown. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        main.post(() -> l.onConsumeResponse(result, params.purchaseToken));
    }

    private BillingResult result(int code, String message) {
        return ready ? new BillingResult(code, message)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases never happen here: nothing is ever paid. */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /** The stand-in never drops its connection, so there is nothing to reconnect. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
