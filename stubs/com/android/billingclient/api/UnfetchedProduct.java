/* Stand-in for Play Billing's UnfetchedProduct: an asked id the store could not give details for. */
package com.android.billingclient.api;

public class UnfetchedProduct {
    private final String productId;
    private final int statusCode;

    public UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
