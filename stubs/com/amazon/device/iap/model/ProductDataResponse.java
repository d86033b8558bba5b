/* Stand-in for the Amazon Appstore's ProductDataResponse: the catalogue's products by sku. */
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Unlike Amazon's ProductDataResponse, this one keeps no request id and no set of unavailable
 * skus.
 */
public class ProductDataResponse {
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
