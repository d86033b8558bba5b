/* Stand-in for Huawei IAP's PurchaseIntentReq; the catalogue holds consumables only, so the price type is not kept. */
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {
    private String productId;

    public void setPriceType(int priceType) {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
