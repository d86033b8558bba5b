/*
 * Adapts the Amazon in-app purchasing PurchasingService to BillingClient and forwards its
 * asynchronous responses to an IUnityPurchase listener. create must run first to register this
 * object as the PurchasingListener. init queues SKUs, and product data is then requested in
 * batches of up to 50. Each onProductDataResponse adds to skuDetailsMap and asks for the next
 * batch until the queue is empty, then sends the whole product list. Purchases and restored
 * receipts are kept in _purchaseList until finish marks them fulfilled. resume fetches the user id
 * and restores purchases, following paged updates.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingClient extends BillingClient implements PurchasingListener {
    private static final String TAG = "AmazonBillingClient";
    /**
     * Double-checked singleton. The activity passed on the first call is the one used to register
     * the listener.
     */
    private static volatile AmazonBillingClient INSTANCE = null;

    private final Activity activity;
    private Handler handler;
    /**
     * Set by purchase and cleared 500 ms after onPurchaseResponse. While it is set, resume skips
     * the restore query that returning from the purchase screen would otherwise trigger.
     */
    private boolean billingInProcess = false;
    /**
     * A queue of SKUs not yet requested. querySkuDetails drains it from the front.
     */
    private final List<String> _skuList = new ArrayList<>();
    private final Map<String, Product> skuDetailsMap = new HashMap<>();
    /**
     * Receipts from purchases and restores that are waiting for finish to report fulfillment.
     */
    private final List<Receipt> _purchaseList = new ArrayList<>();
    /**
     * When true, an empty restore result is reported with code -100. It is reset after every
     * purchase updates response.
     */
    private volatile boolean queryCallback = false;
    private IUnityPurchase purchaseListener;

    private AmazonBillingClient(Activity activity) {
        this.activity = activity;
    }

    public static AmazonBillingClient getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (AmazonBillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AmazonBillingClient(activity);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void create() {
        // The no-argument Handler binds to the calling thread's Looper. create must therefore run
        // on a thread with a Looper, and before any purchase response uses the handler.
        handler = new Handler();

        PurchasingService.registerListener(activity, this);

    }

    @Override
    public void resume() {
        // Asks for user data while the stored id is empty. onUserDataResponse writes the store
        // user id into Platform._googleAdid.
        if (TextUtils.isEmpty(Platform._googleAdid)) {
            PurchasingService.getUserData();
        }
        // Restores only after init has set a listener, and never while a purchase is in progress.
        if (purchaseListener != null && !billingInProcess) {
            queryPurchases(/*notify=*/false);
        }
    }

    /**
     * Splits a comma-separated list and skips empty entries and entries already queued. For
     * example, "a,,b,a" queues a and b.
     */
    public void init(String skuList, IUnityPurchase purchaseListener) {
        this.purchaseListener = purchaseListener;

        // cache any sku need to be queried
        if (!TextUtils.isEmpty(skuList)) {
            String[] skus = skuList.split(",");
            for (String sku : skus) {
                if (!TextUtils.isEmpty(sku) && !_skuList.contains(sku)) {
                    _skuList.add(sku);
                }
            }
        }

        querySkuDetails();
    }

    /**
     * notify only controls whether an empty result is reported. The call passes false as the
     * update-reset flag.
     */
    public void queryPurchases(boolean notify) {
        queryCallback = notify;
        PurchasingService.getPurchaseUpdates(false);
    }

    public void purchase(String sku, String developerPayload) {
        billingInProcess = true;

        PurchasingService.purchase(sku);
    }

    /**
     * An empty productId fulfills every stored receipt. Otherwise it fulfills each receipt whose
     * SKU contains productId as a substring. The i-- after a removal makes the loop re-check the
     * element that moved into slot i.
     */
    public void finish(String productId) {
        for (int i = 0; i < _purchaseList.size(); i++) {
            final Receipt receipt = _purchaseList.get(i);
            String sku = receipt.getSku();
            if (TextUtils.isEmpty(productId) || sku.contains(productId)) {
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                _purchaseList.remove(receipt);
                i--;
            }
        }
    }

    /**
     * Pulls SKUs from the front of the queue into a set until it holds 50 or the queue runs out.
     * SKUs already in skuDetailsMap are skipped. For example, 120 new SKUs go out as 50, 50 and 20
     * over three responses. A request is sent only if at least one new SKU was collected.
     */
    private void querySkuDetails() {
        if (_skuList.isEmpty()) {
            return;
        }

        final Set<String> skus = new HashSet<>();
        do {
            String sku = _skuList.remove(0);
            if (skuDetailsMap.containsKey(sku)) {
                continue;
            }
            skus.add(sku);
        } while (!_skuList.isEmpty() && skus.size() < 50);

        if (!skus.isEmpty()) {
            PurchasingService.getProductData(skus);
        }
    }

    /**
     * Only a successful response with a non-empty user id is stored. Other outcomes leave the id
     * empty, so the next resume asks again.
     */
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                if (userData != null && !TextUtils.isEmpty(userData.getUserId())) {
                    Platform._googleAdid = userData.getUserId();
                }
                break;
            case FAILED:
                break;
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * Only a SUCCESSFUL response continues the batch chain or notifies the listener.
     */
    public void onProductDataResponse(ProductDataResponse response) {
        if (purchaseListener == null) {
            return;
        }
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Map<String, Product> productDataMap = response.getProductData();
                if (productDataMap != null && !productDataMap.isEmpty()) {
                    final Set<String> keys = productDataMap.keySet();
                    for (String key : keys) {
                        skuDetailsMap.put(key, productDataMap.get(key));
                    }

                    // notify the result of productData
                    notifyProductInfos();
                } else {
                    notifyProductInfos();
                }
                break;
            case FAILED:
                break;
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * While SKUs remain queued, it requests the next batch instead of notifying. Once the queue is
     * empty, it sends the entire accumulated map, including earlier batches. An empty map sends
     * nothing.
     */
    private void notifyProductInfos() {
        if (!_skuList.isEmpty()) {
            querySkuDetails();
        } else if (skuDetailsMap.isEmpty()) {
            // may tell the unity to fallback to cached product list for both success and failure
        } else {
            final String jsonStr = _getJsonStrOfProductList(skuDetailsMap);
            if (!TextUtils.isEmpty(jsonStr)) {
                purchaseListener.updateProducts(jsonStr);
            }
        }
    }

    /**
     * Builds an array of {"productId", "price"} objects, for example
     * [{"productId":"gem_10","price":"$0.99"}]. Returns null if building fails, and the caller
     * then skips notifying.
     */
    private String _getJsonStrOfProductList(final Map<String, Product> skuDetailsMap) {
        String jsonStr = null;
        try {
            final JSONArray subProductsInfo = new JSONArray();
            Collection<Product> productDetails = skuDetailsMap.values();
            for (Product productDetail : productDetails) {
                final JSONObject productInfo = new JSONObject();
                productInfo.putOpt("productId", productDetail.getSku());
                productInfo.putOpt("price", productDetail.getPrice());

                subProductsInfo.put(productInfo);
            }

            jsonStr = subProductsInfo.toString();
        } catch (Exception ex) {
            Log.w(TAG, "_getJsonStrOfProductList: " + ex.getMessage());
        }
        return jsonStr;
    }

    public void onPurchaseResponse(PurchaseResponse response) {
        // Scheduled before the listener check, so the in-progress flag is cleared even when no
        // listener is set.
        handler.postDelayed(() -> billingInProcess = false, 500L);

        if (purchaseListener == null) {
            return;
        }

        final PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        switch (requestStatus) {
            case SUCCESSFUL:
                final Receipt purchasedReceipt = response.getReceipt();
                // Kept so that finish can later report fulfillment for this receipt.
                _purchaseList.add(purchasedReceipt);

                final String userId = response.getUserData().getUserId();
                // Code 0 means success. The arguments are SKU, user id, the response's string form
                // and receipt id.
                purchaseListener.purchaseComplete(0, purchasedReceipt.getSku(),
                        userId, response.toString(), purchasedReceipt.getReceiptId());
                break;
            case ALREADY_PURCHASED:
                Log.e(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                break;
            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                // Code 20 reports failure, with the request status name passed in the third
                // argument.
                purchaseListener.purchaseComplete(20, "", requestStatus.name(), "", "");
                break;
        }
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (purchaseListener == null) {
            return;
        }

        final PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
        switch (requestStatus) {
            case SUCCESSFUL:
                final List<Receipt> receipts = response.getReceipts();
                if (receipts == null || receipts.isEmpty()) {
                    if (queryCallback) {
                        // -100 is reported only for a query started with queryPurchases(true).
                        purchaseListener.restoreComplete(-100, "", "queryPurchases: purchase result empty", "", "");
                    }
                    break;
                }

                // loop for all purchased_receipts
                for (final Receipt purchasedReceipt : response.getReceipts()) {
                    handleReceipt(purchasedReceipt, response.getUserData());
                }
                // Requests the next page. Because queryCallback is reset below, an empty later
                // page does not report -100.
                if (response.hasMore()) { //Has more data, call getPurchaseUpdates to get the next page.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                purchaseListener.restoreComplete(20,
                        "", requestStatus.name(), "", "");
                break;
        }

        // reset queryCallback flag
        queryCallback = false;
    }

    /**
     * Canceled receipts are only logged. They are neither stored nor reported. Any other receipt
     * is stored for finish and reported with code 0, with its JSON extended by the user id.
     */
    private void handleReceipt(final Receipt purchasedReceipt, final UserData userData) {
        if (purchasedReceipt.isCanceled()) {
            Log.w(TAG, "cancel receipt:" + purchasedReceipt.toString());
        } else {
            _purchaseList.add(purchasedReceipt);

            JSONObject detailObj = purchasedReceipt.toJSON();
            try {
                detailObj.putOpt("userId", userData.getUserId());
            } catch (JSONException e) {
                Log.w(TAG, "handleReceipt: " + e.getMessage());
            }

            purchaseListener.restoreComplete(
                    0,
                    purchasedReceipt.getSku(), "", detailObj.toString(), purchasedReceipt.getReceiptId());

        }
    }
}
