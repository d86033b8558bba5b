/* Stand-in for Huawei IAP's ProductInfo: an entry of IapClient's catalogue. */
package com.huawei.hms.iap.entity;

/**
 * Unlike Huawei's ProductInfo, this stub keeps no product name, description or price type.
 */
public class ProductInfo {
    private final String productId;
    private final String price;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, String price, long microsPrice, String currency) {
        this.productId = productId;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
