/* Stand-in for Huawei IAP's InAppPurchaseData: a purchase-data JSON, parsed. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;

    /** A missing "purchaseState" reads as -1, not purchased (0 is purchased). */
    public InAppPurchaseData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        productId = data.optString("productId");
        purchaseToken = data.optString("purchaseToken");
        purchaseState = data.optInt("purchaseState", -1);
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
