/*
 * Wraps the Huawei in-app purchase client behind the BillingClient hooks and reports results to an
 * IUnityPurchase listener as a code, product id, message, raw purchase JSON and signature. create
 * builds the IapClient; init then records the product ids, requests their details and restores
 * owned purchases, and resume repeats that restore. purchase opens the store's payment page, whose
 * answer arrives in handleAR. Both that path and the restore hand purchase JSON to deliverProduct,
 * which remembers each purchased item by product id so that finish can later consume it. All store
 * calls are asynchronous Task callbacks, so results reach the listener after the calling method
 * has returned.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiBillingClient extends BillingClient {
    private static final String TAG = "HuaweiBillingClient";
    // Request code of the purchase page started through startResolutionForResult
    public static final int REQ_CODE_BUY = 4002;

    private final Activity activity;
    private IUnityPurchase purchaseListener;
    private IapClient mClient;
    /**
     * Product ids from init, kept unique and in first-seen order, and sent as the query list in
     * querySkuDetails.
     */
    private final List<String> _skuList = new ArrayList<>();
    /**
     * Holds the last purchased record seen for each product id. deliverProduct fills it and a
     * successful consume in finish empties it; a newer record for the same id replaces the older
     * one.
     */
    private final Map<String, InAppPurchaseData> _purchaseMap = new HashMap<>();

    private static volatile HuaweiBillingClient INSTANCE;

    private HuaweiBillingClient(Activity _activity) {
        super();
        activity = _activity;
    }

    /**
     * Double-checked lazy singleton, with the volatile field publishing the built instance. The
     * first call's activity is kept, and later calls return that instance whatever activity they
     * pass.
     */
    public static HuaweiBillingClient getInstance(Activity _activity) {
        if (INSTANCE == null) {
            synchronized (HuaweiBillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HuaweiBillingClient(_activity);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void create() {
        // mClient is set only here, so create must run before init, purchase, finish or
        // queryPurchases.
        mClient = Iap.getIapClient(activity);
    }

    @Override
    public void resume() {
        // This is a silent restore: showError false keeps empty or failed queries from reaching
        // the listener. It does nothing until init has set the listener.
        this.queryPurchases(false);
    }

    public void init(String pay, IUnityPurchase _purchaseListener) {
        purchaseListener = _purchaseListener;
        if (!TextUtils.isEmpty(pay)) {
            // For "a,,b,a" the split gives a, an empty piece, b and a; the empty piece and the
            // repeated a are skipped, leaving [a, b].
            String[] split = pay.split(",");
            for (String el : split) {
                if (!TextUtils.isEmpty(el) && !_skuList.contains(el)) {
                    _skuList.add(el);
                }
            }
        }
        // Both queries start without waiting for each other, so product details and restored
        // purchases may reach the listener in either order.
        querySkuDetails();
        queryPurchases(false);
    }

    public void purchase(String productId) {
        Log.i(TAG, "call createPurchaseIntent");
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setPriceType(0);
        req.setProductId(productId);
        Task<PurchaseIntentResult> task = mClient.createPurchaseIntent(req);
        task.addOnSuccessListener(result -> {
            Log.i(TAG, "createPurchaseIntent, success");
            if (result == null) {
                // A failure before the page opens is reported with the requested productId, code
                // -1 or the store's status code, and empty data and signature.
                purchaseListener.purchaseComplete(-1, productId, "createPurchaseIntent: result is null", "", "");
                return;
            }
            Status status = result.getStatus();
            if (status == null || !status.hasResolution()) {
                purchaseListener
                        .purchaseComplete(-1, productId, "createPurchaseIntent: status is null or intent is null", "", "");
                return;
            }
            try {
                // The result comes back through handleAR under REQ_CODE_BUY.
                status.startResolutionForResult(activity, REQ_CODE_BUY);
            } catch (IntentSender.SendIntentException e) {
                purchaseListener
                        .purchaseComplete(-1, productId, "createPurchaseIntent->startResolutionForResult: " + e.getMessage(),
                                "", "");
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "createPurchaseIntent, fail");
            // A store error keeps its own status code for the listener; any other exception is
            // reported as -1 with its message.
            if (e instanceof IapApiException) {
                IapApiException apiException = (IapApiException) e;
                int returnCode = apiException.getStatusCode();
                purchaseListener
                        .purchaseComplete(returnCode, productId, apiException.getMessage(), "", "");
            } else {
                purchaseListener
                        .purchaseComplete(-1, productId, "createPurchaseIntent: " + e.getMessage(), "", "");
            }
        });
    }

    public void finish(String productId) {
        Log.i(TAG, "call consumeOwnedPurchase");
        // Only products recorded by deliverProduct can be consumed; an unknown id returns without
        // a store call or callback.
        if (!_purchaseMap.containsKey(productId)) {
            return;
        }
        InAppPurchaseData _data = _purchaseMap.get(productId);
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(_data.getPurchaseToken());
        Task<ConsumeOwnedPurchaseResult> task = mClient.consumeOwnedPurchase(req);
        task.addOnSuccessListener(consumeOwnedPurchaseResult -> {
            // The entry is dropped only after the store confirms, so on failure it stays and
            // finish can be called again for the same id.
            _purchaseMap.remove(productId);
            Log.i(TAG, "consumeOwnedPurchase success");
        }).addOnFailureListener(e -> {
            if (e instanceof IapApiException) {
                IapApiException apiException = (IapApiException) e;
                Log.e(TAG, "consumeOwnedPurchase fail, IapApiException returnCode: " + apiException.getStatusCode());
            } else {
                // Consume failures are only logged; the listener hears nothing from finish.
                Log.e(TAG, e.getMessage());
            }
        });
    }

    public void queryPurchases(boolean showError) {
        if (purchaseListener == null) {
            return;
        }
        Log.i(TAG, "call obtainOwnedPurchases");
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(0);
        Task<OwnedPurchasesResult> task = mClient.obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(result -> {
            Log.i(TAG, "obtainOwnedPurchases, success");
            if (result == null || result.getInAppPurchaseDataList() == null) {
                // With showError true, a null result is reported as -1 and an empty list as -100;
                // with showError false both end silently.
                if (showError) {
                    purchaseListener.purchaseComplete(-1, "",
                            "obtainOwnedPurchases->onSuccess: result or result.getInAppPurchaseDataList() is null", "",
                            "");
                }
                return;
            }
            List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();
            if (inAppPurchaseDataList == null || inAppPurchaseDataList.size() == 0) {
                if (showError) {
                    purchaseListener.purchaseComplete(-100, "", "queryPurchases: purchase result empty or null.", "", "");
                }
                return;
            }
            List<String> inAppSignature = result.getInAppSignature();
            // Data and signature lists are read by the same index, so the i-th signature is taken
            // as belonging to the i-th purchase.
            for (int i = 0; i < inAppPurchaseDataList.size(); i++) {
                String inAppPurchaseData = inAppPurchaseDataList.get(i);
                String inAppSign = inAppSignature.get(i);
                deliverProduct(inAppPurchaseData, inAppSign, false);
            }
        }).addOnFailureListener(e -> {
            Log.e(TAG, "obtainOwnedPurchases, fail");
            if (showError) {
                purchaseListener
                        .purchaseComplete(-1, "", "obtainOwnedPurchases: " + e.getMessage(), "", "");
            }
        });
    }

    private void querySkuDetails() {
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(0);
        // The request carries the ids init has collected so far, since querySkuDetails runs only
        // from init.
        req.setProductIds(_skuList);
        Task<ProductInfoResult> task = mClient.obtainProductInfo(req);
        task.addOnSuccessListener(result -> {
            List<ProductInfo> productList = result.getProductInfoList();
            if (productList == null || productList.isEmpty()) {
                Log.w(TAG, "getProductInfoList is null or empty.");
                return;
            }
            List<JSONObject> prdInfos = new ArrayList<>();
            for (ProductInfo productInfo : productList) {
                JSONObject detail = new JSONObject();
                try {
                    // putOpt skips null values, so a missing field is left out of that product's
                    // object rather than stored as null.
                    detail.putOpt("productId", productInfo.getProductId());
                    detail.putOpt("price", productInfo.getPrice());
                    detail.putOpt("price_amount_micros", productInfo.getMicrosPrice());
                    detail.putOpt("price_currency_code", productInfo.getCurrency());
                } catch (Exception ignored) {
                }
                prdInfos.add(detail);
            }
            // The listener gets one JSON array string with one object per returned product, e.g.
            // [{"productId":"a","price":...,"price_amount_micros":...,"price_currency_code":...}].
            JSONArray prdInfoArray = new JSONArray(prdInfos);
            purchaseListener.updateProducts(prdInfoArray.toString());
        }).addOnFailureListener(e -> Log.w(TAG, "obtainProductInfo failed!"));
    }

    @Override
    public void handleAR(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Only REQ_CODE_BUY is handled; results for other request codes are ignored.
        switch (requestCode) {
            // 支付
            case REQ_CODE_BUY:
                if (data == null) {
                    Log.e(TAG, "data is null");
                    return;
                }
                PurchaseResultInfo purchaseResultInfo = mClient.parsePurchaseResultInfoFromIntent(data);
                switch (purchaseResultInfo.getReturnCode()) {
                    // canceled by the user
                    case 60000:
                        // A cancel is passed as code 1 with an empty product id and a fixed
                        // message.
                        purchaseListener.purchaseComplete(1, "", "Order has been canceled!",
                                "", "");
                        break;
                    // failed, or product already owned
                    case -1:
                    case 1:
                    case 60051:
                        // These pass the store's return code and error text through unchanged,
                        // with an empty product id.
                        purchaseListener.purchaseComplete(purchaseResultInfo.getReturnCode(), "",
                                purchaseResultInfo.getErrMsg(), "", "");
                        break;
                    // success
                    case 0:
                        String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                        String inAppDataSignature = purchaseResultInfo.getInAppDataSignature();
                        deliverProduct(inAppPurchaseData, inAppDataSignature, true);
                        break;
                    // Any other return code ends without a listener callback.
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Shared by the restore in queryPurchases (fromPay false) and the purchase result in handleAR
     * (fromPay true). It parses the JSON, records items in the purchased state in _purchaseMap and
     * reports them with code 0 plus the raw data and signature.
     */
    private void deliverProduct(String inAppPurchaseData, String inAppDataSignature, boolean fromPay) {
        InAppPurchaseData _data;
        try {
            _data = new InAppPurchaseData(inAppPurchaseData);
            // only purchased orders are delivered
            if (_data.getPurchaseState() != 0) {
                return;
            }
            // Recording the item before the callback lets the listener call finish for this
            // product from inside purchaseComplete.
            _purchaseMap.put(_data.getProductId(), _data);
            purchaseListener.purchaseComplete(0, _data.getProductId(), "",
                    inAppPurchaseData, inAppDataSignature);
        } catch (JSONException e) {
            e.printStackTrace();
            // Parse failures reach the listener as -99 only during a purchase; during a restore
            // they are only printed.
            if (fromPay) {
                purchaseListener
                        .purchaseComplete(-99, "", e.getMessage(), inAppPurchaseData,
                                inAppDataSignature);
            }
        }
    }
}
