/* Stand-in for the Google Mobile Ads SDK's response info: which ad unit was served, and by whom. */
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String adUnitId;
    private final String mediationAdapterClassName;

    public ResponseInfo(String adUnitId, String mediationAdapterClassName) {
        this.adUnitId = adUnitId;
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    @Override
    public String toString() {
        return "ResponseInfo{adUnitId=" + adUnitId
                + ", mediationAdapterClassName=" + mediationAdapterClassName + "}";
    }
}
