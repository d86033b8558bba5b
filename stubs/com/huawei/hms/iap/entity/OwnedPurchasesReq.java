/* Stand-in for Huawei IAP's OwnedPurchasesReq; the store holds consumables only, so the price type is not kept. */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    public void setPriceType(int priceType) {
    }
}
