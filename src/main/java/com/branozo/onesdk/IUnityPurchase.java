package com.branozo.onesdk;

/**
 * Purchase and restore results share the same code, order, product and message arguments.
 */
public interface IUnityPurchase {
    // 商品查询
    void updateProducts(String aysJson);

    // 购买结果回调
    void purchaseComplete(int code, String orderInfo, String productId, String msg, String errMsg);

    // 消耗结果回调
    void purchaseFinish(String errMsg);

    // 恢复购买结果回调
    void restoreComplete(int code, String orderInfo, String productId, String msg, String errMsg);
}
