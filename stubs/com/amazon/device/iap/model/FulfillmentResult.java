/* Stand-in for the Amazon Appstore's FulfillmentResult (see PurchasingService). */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
