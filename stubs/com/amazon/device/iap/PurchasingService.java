/*
 * Stand-in for the Amazon Appstore's PurchasingService (Amazon's IAP SDK is not served). The
 * store is plain state: the catalogue and the signed-in user, empty by default. Each request is
 * answered on the main thread, after the call returns, to the listener registered at that time;
 * a purchase always ends FAILED (unpaid) and there are never receipts.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    /** The store's products by sku, filled by a test or the start example. */
    public static final Map<String, Product> catalogue = new HashMap<>();
    /** The signed-in Amazon user's id; none (null or empty) makes getUserData fail. */
    public static String userId;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        UserData user = user();
        answer(l -> l.onUserDataResponse(new UserDataResponse(user == null
                ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, user)));
    }

    /** Skus not in the catalogue are left out. */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            }
        }
        answer(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
    }

    public static void purchase(String sku) {
        Log.i("PurchasingService", "purchase " + sku + ": ends unpaid");
        UserData user = user();
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, user, null)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        UserData user = user();
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, new ArrayList<>(), false)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i("PurchasingService", "notifyFulfillment " + receiptId + ": " + result);
    }

    private static UserData user() {
        return TextUtils.isEmpty(userId) ? null : new UserData(userId);
    }

    private static void answer(Consumer<PurchasingListener> response) {
        PurchasingListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> response.accept(l));
        }
    }
}
