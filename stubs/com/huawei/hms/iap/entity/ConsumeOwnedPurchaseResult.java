/* Stand-in for Huawei IAP's ConsumeOwnedPurchaseResult: a consumption that succeeded. */
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
