/* Stand-in for the Amazon Appstore's PurchaseResponse: a purchase's outcome and its receipt. */
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's PurchaseResponse, this one keeps no request id, so it has no getRequestId.
 */
public class PurchaseResponse {
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    public PurchaseResponse(RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(requestStatus=" + requestStatus
                + ", userId=" + (userData == null ? null : userData.getUserId()) + ", receipt=" + receipt + ")";
    }
}
