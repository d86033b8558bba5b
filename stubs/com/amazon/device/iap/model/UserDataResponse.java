/* Stand-in for the Amazon Appstore's UserDataResponse (see PurchasingService). */
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's UserDataResponse, this one keeps no request id.
 */
public class UserDataResponse {
    private final RequestStatus requestStatus;
    private final UserData userData;

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
