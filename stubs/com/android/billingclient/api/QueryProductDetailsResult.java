/* Stand-in for Play Billing's QueryProductDetailsResult: the products found and those not found. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsResult {
    final List<ProductDetails> productDetailsList = new ArrayList<>();
    final List<UnfetchedProduct> unfetchedProductList = new ArrayList<>();

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
