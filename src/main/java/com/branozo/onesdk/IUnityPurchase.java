package com.branozo.onesdk;

/**
 * Purchase and restore results share the same code, product, message, purchase data and
 * signature arguments.
 */
public interface IUnityPurchase {
    // 商品查询
    void updateProducts(String productsJson);

    // 购买结果回调
    void purchaseComplete(int code, String productId, String msg, String purchaseData, String signature);

    // 消耗结果回调
    void purchaseFinish(String msg);

    // 恢复购买结果回调
    void restoreComplete(int code, String productId, String msg, String purchaseData, String signature);
}
