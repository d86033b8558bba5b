/*
 * Stand-in for Huawei IAP's IapClient (HMS Core is not served). The store is plain state, empty
 * by default: the catalogue and the owned, unconsumed purchases, which only a test fills (that is
 * how a test delivers a paid purchase). Results are tasks whose listeners run on the main thread.
 *
 * The purchase intent's Status starts the cashier screen: an Intent with action ACTION_PURCHASE
 * and the product id in the extra "productId". The test or device plays that screen and answers
 * with an Intent whose extras are "returnCode" (int), "errMsg", "inAppPurchaseData" and
 * "inAppDataSignature". No Intent or no "returnCode" reads as 60000, cancelled.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.google.android.gms.tasks.Tasks;
import com.huawei.hmf.tasks.Task;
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

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IapClient {
    public static final String ACTION_PURCHASE = "com.huawei.hms.iap.action.PURCHASE";
    public static final String EXTRA_PRODUCT_ID = "productId";
    public static final String EXTRA_RETURN_CODE = "returnCode";
    public static final String EXTRA_ERR_MSG = "errMsg";
    public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    public static final String EXTRA_SIGNATURE = "inAppDataSignature";
    /** OrderStatusCode.ORDER_STATE_CANCEL */
    private static final int CANCELLED = 60000;
    /** OrderStatusCode.ORDER_PRODUCT_NOT_OWNED */
    private static final int NOT_OWNED = 60052;

    /** The store's products by id. */
    public static final Map<String, ProductInfo> catalogue = new HashMap<>();
    /** Owned, unconsumed purchases: each purchase-data JSON with its signature, in order. */
    public static final Map<String, String> owned = new LinkedHashMap<>();

    IapClient() {
    }

    /** Ids not in the catalogue are left out. */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (String id : req.getProductIds()) {
            if (catalogue.containsKey(id)) {
                found.add(catalogue.get(id));
            }
        }
        return done(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent cashier = new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, req.getProductId());
        return done(new PurchaseIntentResult(new Status(cashier)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null) {
            return new PurchaseResultInfo(CANCELLED, null, null, null);
        }
        return new PurchaseResultInfo(data.getIntExtra(EXTRA_RETURN_CODE, CANCELLED), data.getStringExtra(EXTRA_ERR_MSG),
                data.getStringExtra(EXTRA_PURCHASE_DATA), data.getStringExtra(EXTRA_SIGNATURE));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return done(new OwnedPurchasesResult(new ArrayList<>(owned.keySet()), new ArrayList<>(owned.values())));
    }

    /** Removes the owned purchase with the token; an unknown token fails with 60052 (not owned). */
    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        for (String data : owned.keySet()) {
            try {
                if (new InAppPurchaseData(data).getPurchaseToken().equals(req.getPurchaseToken())) {
                    owned.remove(data);
                    return done(new ConsumeOwnedPurchaseResult());
                }
            } catch (JSONException e) {
                // Not a purchase this token can match.
            }
        }
        return new Task<>(Tasks.forException(new IapApiException(NOT_OWNED, "The product is not owned.")));
    }

    private static <T> Task<T> done(T result) {
        return new Task<>(Tasks.forResult(result));
    }
}
