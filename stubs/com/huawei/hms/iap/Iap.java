/* Stand-in for Huawei IAP's entry point (HMS Core is not served); see IapClient. */
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
