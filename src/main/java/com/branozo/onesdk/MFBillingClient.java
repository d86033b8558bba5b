/*
 * Wraps the Google Play Billing client as a process-wide singleton that loads one-time product
 * details, runs purchases, restores owned purchases and consumes them, sending each outcome to an
 * IUnityPurchase listener. The expected order is create, then init with a comma-separated product
 * id list, then purchase and finish; resume re-queries while no purchase flow is active. Product
 * details are cached per id, fetched only for ids missing from the cache, and the whole cache is
 * dropped and refetched an hour after each successful fetch. Purchases from the purchase callback
 * and from queries are collected in one list until finish consumes them. Every stage reports to
 * Firebase Analytics and Crashlytics through reportEvent.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the purchase-update listener and the connection-state listener of the wrapped
 * client, so results from both arrive on this one object.
 */
public class MFBillingClient extends BillingClient implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "MFBillingClient";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile MFBillingClient INSTANCE;
    private final String CLIENT_NOT_READY_MSG = "BillingClient is not ready.";
    /**
     * How long fetched product details stay cached before refreshSkuDetailsRunnable clears and
     * refetches them.
     */
    private static final long SKU_EXPIRED_TIME_INTERVAL = 60 * 60 * 1000;//1hour
    /**
     * Upper bound for the retry delay used after a failed details query.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 5 * 60 * 1000;
    /**
     * Delay before the next details retry; it starts at 500 ms and doubles after each failure up
     * to the cap.
     */
    private long reQueryDetailsMilliseconds = 500;

    private final Activity activity;
    private IUnityPurchase purchaseListener;
    /**
     * Products registered by init, keyed by product id, all typed as one-time in-app items; only
     * ids in this map are refreshed by querySkuDetails.
     */
    private final Map<String, QueryProductDetailsParams.Product> productMap = new HashMap<>();
    /**
     * Purchases reported by the purchase callback or by queryPurchases that finish has not
     * consumed yet; duplicates are skipped using Purchase equality.
     */
    private final List<Purchase> _purchaseList = new ArrayList<>();
    /**
     * Cache of fetched details by product id; purchase launches straight from it on a hit and
     * queries first on a miss.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    private com.android.billingclient.api.BillingClient billingClient;
    private Handler handler;
    /**
     * Set once a billing flow is launched and cleared 500 ms after its result arrives; while set,
     * resume does no re-querying.
     */
    private boolean billingInProcess = false;
    /**
     * Stays 0 until init runs, then 1; setup completion and resume only query details once it is
     * 1.
     */
    private int queriedWhenInit = 0;
    /**
     * Product id of the purchase most recently started, compared with each purchase's joined
     * product ids to tell a fresh purchase from a restored one.
     */
    private String purchasingSKU = "";
    private MFBillingClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their activity
     * argument until destroy clears it.
     */
    public static MFBillingClient getInstance(Activity act) {
        if (INSTANCE == null) {
            synchronized (MFBillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MFBillingClient(act);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void create() {
        // The no-argument Handler binds to the calling thread's looper, so every delayed retry,
        // refresh and billing launch later runs on that thread.
        handler = new Handler();
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build();
        // Pending one-time purchases are accepted and the client reconnects on its own, so
        // onBillingServiceDisconnected only reports and does not reconnect.
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
                .setListener(this).enablePendingPurchases(params)
                .enableAutoServiceReconnection().build();
        billingClient.startConnection(this);
    }

    @Override
    public void resume() {
        // Skipped while a billing flow is active, so returning from the purchase screen does not
        // fire queries that race the purchase result.
        if (billingClient != null && !billingInProcess) {
            if (queriedWhenInit == 1) {
                querySkuDetails();
                // Passes false so owned purchases reach the listener through restoreComplete
                // without an extra failure callback when there are none.
                queryPurchases(false);
            }
        }
    }

    @Override
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            handler.removeCallbacks(refreshSkuDetailsRunnable);
        }
        INSTANCE = null;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        if (code == BillingResponseCode.OK) {
            // Setup and init can finish in either order; this call covers init having run first,
            // and init itself queries when setup is already done.
            if (queriedWhenInit == 1) {
                querySkuDetails();
            }
        } else {
            reportEvent(Stage.SETUP, code, msg, true);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Code 99 marks a lost service connection in the setup stage.
        reportEvent(Stage.SETUP, 99, "onBillingServiceDisconnected", true);
    }

    /**
     * Needs create to have run first, because it reads billingClient. Ids are split on commas and
     * empty or already-registered ids are skipped, so "a,,b,a" registers only a and b.
     */
    public void init(String productIds, IUnityPurchase listener) {
        purchaseListener = listener;
        queriedWhenInit = 1;
        if (!TextUtils.isEmpty(productIds)) {
            String[] ids = productIds.split(",");
            for (String id : ids) {
                if (!TextUtils.isEmpty(id) && !productMap.containsKey(id)) {
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id).setProductType(ProductType.INAPP).build();
                    productMap.put(id, product);
                }
            }
        }
        if (billingClient.isReady()) {
            querySkuDetails();
        }
    }

    /**
     * Requests details only for registered ids with no cached entry, so a refresh must clear
     * productDetailsMap before calling this.
     */
    private void querySkuDetails() {
        if (productMap.isEmpty()) {
            return;
        }
        if (billingClient.isReady()) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            Set<String> productSet = productMap.keySet();
            for (String key : productSet) {
                if (!productDetailsMap.containsKey(key)) {
                    productList.add(productMap.get(key));
                }
            }
            if (!productList.isEmpty()) {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        (billingResult, productDetailsResult) -> {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingResponseCode.OK) {
                                List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                                // The listener gets JSON for just the products returned by this
                                // query, not the whole cache, and the hourly refresh is
                                // rescheduled after removing any pending one so only one stays
                                // queued.
                                if (!productDetailsList.isEmpty()) {
                                    for (ProductDetails productDetails : productDetailsList) {
                                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                                    }
                                    String content = _getJsonStrOfProductDetailsList(productDetailsList);
                                    purchaseListener.updateProducts(content);
                                    handler.removeCallbacks(refreshSkuDetailsRunnable);
                                    handler.postDelayed(refreshSkuDetailsRunnable, SKU_EXPIRED_TIME_INTERVAL);
                                }
                                List<UnfetchedProduct> unfetchedProductList =
                                        productDetailsResult.getUnfetchedProductList();
                                // Handle any product details that did not succeed in the fetch.
                                if (!unfetchedProductList.isEmpty()) {
                                    // Failed ids are reported under code 10 as "id=status," pairs,
                                    // for example "gem=1,coin=2,".
                                    StringBuilder sb = new StringBuilder();
                                    for (UnfetchedProduct unfetchedProduct : unfetchedProductList) {
                                        sb.append(unfetchedProduct.getProductId()).append("=")
                                                .append(unfetchedProduct.getStatusCode()).append(",");
                                    }
                                    reportEvent(Stage.DETAIL, 10, sb.toString(), true);
                                }
                            } else {
                                String debugMessage = billingResult.getDebugMessage();
                                reportEvent(Stage.DETAIL, responseCode, debugMessage, true);
                                // Any non-OK response is retried, while an OK response with
                                // unfetched products is only reported.
                                retryQuerySkuDetailsWithExponentialBackoff();
                            }
                        });
            }
        }
    }

    /**
     * Builds a JSON array with id, formatted price, price in micros and currency code for each
     * product; if any entry throws, the exception goes to Crashlytics and null is returned for the
     * whole list.
     */
    private String _getJsonStrOfProductDetailsList(List<ProductDetails> productDetailsList) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (ProductDetails details : productDetailsList) {
                JSONObject jobj = new JSONObject();
                jobj.put("productId", details.getProductId());
                jobj.put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                jobj.put("price_amount_micros", details.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                jobj.put("price_currency_code", details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                jsonArray.put(jobj);
            }
            return jsonArray.toString();
        } catch (Exception ex) {
            Log.w(TAG, "_getJsonStrOfProductDetailsList error:" + ex.getMessage());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
    }

    /**
     * The delay used is taken before doubling: retries wait 500, 1000, 2000 ms and so on, the
     * tenth waits 256000 ms, and every retry after that waits the 300000 ms cap.
     */
    private void retryQuerySkuDetailsWithExponentialBackoff() {
        handler.postDelayed(this::querySkuDetails, reQueryDetailsMilliseconds);
        reQueryDetailsMilliseconds = Math.min(reQueryDetailsMilliseconds * 2,
                RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Fetches details for one product that is not cached yet and launches the purchase if the
     * result is usable; each failure is reported to the listener with empty purchase data.
     */
    private void startQueryProductAndContinuePay(String sku, String playerId) {
        int billingSupported = billingClient.isFeatureSupported(FeatureType.PRODUCT_DETAILS).getResponseCode();
        if (billingSupported != BillingResponseCode.OK) {
            purchaseListener.purchaseComplete(-96, sku, "Client does not support ProductDetails.", "", "");
            return;
        }
        reportAnalytic(Stage.OPT);
        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(ProductType.INAPP)
                        .build();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(product);
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    if (billingResult.getResponseCode() == BillingResponseCode.OK &&
                            !productDetailsResult.getProductDetailsList().isEmpty()) {
                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                        ProductDetails productDetails = productDetailsList.get(0);
                        // Proceeds only when exactly one product comes back and its id equals the
                        // requested sku; the details are cached so the next purchase of that sku
                        // skips this query.
                        if (productDetailsList.size() == 1 && productDetails.getProductId().equals(sku)) {
                            reportEvent(Stage.OPT, responseCode, debugMessage, false);
                            productDetailsMap.put(sku, productDetails);
                            launchBillingFlow(productDetails, playerId);
                        } else {
                            String msg = String.format(Locale.US, "expect size: 1=%d, productId: %s=%s",
                                    productDetailsList.size(), sku, productDetails.getProductId());
                            reportEvent(Stage.OPT_F, -97, msg, true);
                            purchaseListener.purchaseComplete(-97, sku, msg, "", "");
                        }
                    } else {
                        // An OK response with no products becomes code -98 so the listener never
                        // sees an OK code for a failed purchase.
                        if (responseCode == BillingResponseCode.OK) {
                            responseCode = -98;
                            debugMessage = "product details list is empty.";
                        }
                        reportEvent(Stage.OPT_F, responseCode, debugMessage, true);
                        purchaseListener.purchaseComplete(responseCode, sku, debugMessage, "", "");
                    }
                });
    }

    /**
     * When notify is true the listener always gets a restoreComplete call: one per owned purchase,
     * or a single failure call when the client is not ready, the query fails, or nothing is owned.
     */
    public void queryPurchases(boolean notify) {
        if (!billingClient.isReady()) {
            reportEvent(Stage.RESTORE, BillingResponseCode.BILLING_UNAVAILABLE,
                    CLIENT_NOT_READY_MSG, true);
            if (notify) {
                purchaseListener.restoreComplete(BillingResponseCode.BILLING_UNAVAILABLE,
                        "", CLIENT_NOT_READY_MSG, "", "");
            }
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(ProductType.INAPP)
                .includeSuspendedSubscriptions(false).build();
        billingClient.queryPurchasesAsync(
                params,
                (billingResult, list) -> {
                    int code = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    String msg = "";
                    if (code == BillingResponseCode.OK) {
                        // Owned purchases go to processPurchases with bFromQuery set, so each is
                        // reported as a restore even if its id matches purchasingSKU.
                        if (!list.isEmpty()) {
                            processPurchases(list, true);
                            return;
                        } else {
                            // An empty result is not sent to reportEvent; only the listener is
                            // told, and only when notify is set.
                            msg = "queryPurchases: purchase result empty or null.";
                        }
                    } else {
                        msg = String.format(Locale.US, "queryPurchases: %s(%d).", debugMessage, code);
                        reportEvent(Stage.RESTORE, code, msg, true);
                    }
                    if (notify) {
                        purchaseListener.restoreComplete(-100, "", msg, "", "");
                    }
                }
        );
    }

    /**
     * On OK the purchases are handled by processPurchases, which also covers a missing listener;
     * on any other code the failure is reported with an empty product id, and a user cancel is
     * logged without recording an exception.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingResponseCode.OK) {
            processPurchases(purchases, false);
        } else if (purchaseListener != null) {
            String msg = String.format(Locale.US, "onPurchasesUpdated: %s(%d).", debugMessage, responseCode);
            purchaseListener.purchaseComplete(responseCode, "", msg, "", "");
            reportEvent(Stage.PURCHASE, responseCode, msg, responseCode != BillingResponseCode.USER_CANCELED);
            // The delay keeps billingInProcess set briefly after the result, so a resume arriving
            // with it still skips re-querying.
            handler.postDelayed(() -> billingInProcess = false, 500);
        }
    }

    /**
     * Records each purchase for later consumption, then reports it either as the purchase just
     * started or as a restore; a null list is reported with code 0 and nothing reaches the
     * listener.
     */
    private void processPurchases(List<Purchase> purchases, boolean bFromQuery) {
        if (purchaseListener == null || purchases == null) {
            if (purchases == null) {
                reportEvent(Stage.PROCESS, 0, "purchasesList is null", true);
            }
            return;
        }
        Iterator<Purchase> purchaseIter = purchases.iterator();

        while (purchaseIter.hasNext()) {
            Purchase p = purchaseIter.next();
            if (!_purchaseList.contains(p)) {
                _purchaseList.add(p);
            }
            List<String> productList = p.getProducts();
            // Multi-product purchases become one comma-joined string, so purchasingSKU "a" does
            // not match products "a,b" and such a purchase is reported as a restore.
            String productIds = TextUtils.join(",", productList);
            // Case is ignored, so purchasingSKU "Gem" matches a purchase of "gem" and takes the
            // purchaseComplete branch.
            if (!bFromQuery && purchasingSKU.equalsIgnoreCase(productIds)) {
                purchaseListener.purchaseComplete(BillingResponseCode.OK, productIds, "",
                        p.getOriginalJson(), p.getSignature());
                handler.postDelayed(() -> billingInProcess = false, 500);
            } else {
                purchaseListener.restoreComplete(BillingResponseCode.OK, productIds, "",
                        p.getOriginalJson(), p.getSignature());
            }
        }
    }

    /**
     * Checks Play services first (reported as code 99), then readiness, then the details cache: a
     * cache hit launches at once, a miss queries first.
     */
    public void purchase(String sku, String playerId) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            String msg = String.format(Locale.US, "Google Play services is not available(%d).", result);
            reportEvent(Stage.ERROR, 99, msg, true);
            purchaseListener.purchaseComplete(99, sku, msg, "", "");
            return;
        }
        // Set before the readiness check, so a purchase rejected for readiness still changes which
        // later callback counts as the fresh purchase.
        purchasingSKU = sku;
        if (!billingClient.isReady()) {
            reportEvent(Stage.ERROR, BillingResponseCode.BILLING_UNAVAILABLE,
                    CLIENT_NOT_READY_MSG, true);
            purchaseListener.purchaseComplete(BillingResponseCode.BILLING_UNAVAILABLE,
                    sku, CLIENT_NOT_READY_MSG, "", "");
        } else if (!productDetailsMap.containsKey(sku)) {
            startQueryProductAndContinuePay(sku, playerId);
        } else {
            launchBillingFlow(productDetailsMap.get(sku), playerId);
        }
    }

    private void launchBillingFlow(ProductDetails details, String playerId) {
        reportAnalytic(Stage.BILLING);
        handler.post(() -> {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();

            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .build()
            );
            // Launch the billing flow
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(playerId).build();
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            // Set after every launch, including one that returned an error code.
            billingInProcess = true;
            int code = result.getResponseCode();
            String msg = result.getDebugMessage();
            reportEvent(Stage.BILLING, code, msg, code != BillingResponseCode.OK);
        });
    }

    /**
     * Clears the whole cache so querySkuDetails treats every registered id as missing and fetches
     * them all again.
     */
    private final Runnable refreshSkuDetailsRunnable = () -> {
        productDetailsMap.clear();
        querySkuDetails();
    };

    /**
     * Consumes the first collected purchase whose products contain sku and removes it from the
     * list at once, before the asynchronous consume result arrives; the listener then receives a
     * text result from purchaseFinish.
     */
    public void finish(String sku) {
        reportAnalytic(Stage.CONSUME);
        if (billingClient.isReady() && !_purchaseList.isEmpty() &&
                !TextUtils.isEmpty(sku)) {
            for (int i = 0; i < _purchaseList.size(); ++i) {
                Purchase purchase = _purchaseList.get(i);
                List<String> products = purchase.getProducts();
                if (products.contains(sku)) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(
                            consumeParams, (billingResult, outToken) -> {
                                int code = billingResult.getResponseCode();
                                String msg = billingResult.getDebugMessage();
                                reportEvent(Stage.CONSUME, code, msg,
                                        code != BillingResponseCode.OK);
                                purchaseListener.purchaseFinish(
                                        "finish:code:" + code + ",message:" + msg
                                );
                            });
                    _purchaseList.remove(purchase);
                    return;
                }
            }
            purchaseListener.purchaseFinish("finish:no sku found");
        } else {
            int errorCode;
            String msg;
            // Causes are checked in this order, so with the client not ready and no purchases held
            // the code is 22, not BILLING_UNAVAILABLE.
            if (_purchaseList.isEmpty()) {
                errorCode = 22;
                msg = "There is not purchase to consume.";
            } else if (TextUtils.isEmpty(sku)) {
                errorCode = 33;
                msg = "productId is empty.";
            } else {
                errorCode = BillingResponseCode.BILLING_UNAVAILABLE;
                msg = CLIENT_NOT_READY_MSG;
            }
            reportEvent(Stage.CONSUME, errorCode, msg, true);
            purchaseListener.purchaseFinish("finish:" + sku + ",billingClient.isReady=" + billingClient.isReady());
        }
    }

    /**
     * Sends one analytics event named "mf_iap_" plus the stage value with the code, and a
     * Crashlytics log line; when crash is true it also records a non-fatal exception such as
     * "mf_iap_detail_10". Any exception thrown while reporting is swallowed so reporting cannot
     * break the billing path.
     */
    private void reportEvent(Stage stage, int code, String msg, boolean crash) {
        try {
            String stageName = "mf_iap_" + stage.getValue();
            String content = "code=" + code + ", msg=" + msg;
            FirebaseCrashlytics.getInstance().log(stageName + ": " + content);

            Bundle bundle = new Bundle();
            bundle.putInt("code", code);
            FirebaseAnalytics.getInstance(activity).logEvent(stageName, bundle);

            if (crash) {
                MFIAPException e = new MFIAPException(stageName + "_" + code);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the start of a stage with an event such as "mf_iap_consume_start"; unlike reportEvent
     * it has no exception handling.
     */
    private void reportAnalytic(Stage stage) {
        String stageName = "mf_iap_" + stage.getValue() + "_start";
        FirebaseAnalytics.getInstance(activity).logEvent(stageName, null);
    }

    /**
     * Each value is the suffix that reportEvent and reportAnalytic append to "mf_iap_" when naming
     * events.
     */
    private enum Stage {
        SETUP("setup"),
        DETAIL("detail"),
        RESTORE("restore"),
        PURCHASE("purchase"),
        BILLING("billing"),
        PROCESS("process"),
        CONSUME("consume"),
        ERROR("error"),
        OPT("opt"),
        OPT_F("opt_f");

        private final String value;

        public String getValue() {
            return value;
        }

        private Stage(String s) {
            value = s;
        }
    }

    /**
     * Exists only to carry the stage-and-code message that reportEvent records as a non-fatal
     * Crashlytics exception.
     */
    private static class MFIAPException extends Exception {
        public MFIAPException(String msg) {
            super(msg);
        }
    }
}
