/*
 * Stand-in for Play Billing's Purchase: a purchase's JSON as the store signed it. The stand-in's
 * store never makes one; a test builds one to deliver a paid purchase itself.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    /** The ids of "productIds", else the single "productId". */
    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase p && originalJson.equals(p.originalJson) && Objects.equals(signature, p.signature);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }
}
