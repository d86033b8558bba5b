/*
 * Chooses one BillingClient implementation when the singleton is first built and returns it from
 * getClient. A package name ending in ".amazon", or a "merge.channel" meta value of "amazon" (any
 * case), selects AmazonBillingClient. A value of "appgallery" selects HuaweiBillingClient, and
 * anything else selects MFBillingClient.
 */
package com.branozo.onesdk;

import android.app.Activity;

public class BillingManager {
    private static volatile BillingManager INSTANCE = null;

    private final Activity activity;
    private final BillingClient client;

    private BillingManager(Activity activity) {
        this.activity = activity;

        final var packageName = activity.getPackageName();
        // The package suffix takes precedence, so "x.amazon" uses the Amazon client whatever the
        // channel meta value says.
        if (packageName.endsWith(".amazon")) {
            client = AmazonBillingClient.getInstance(activity);
        } else {
            final var channel = Platform.getMetaValue(activity,"merge.channel");
            if ("amazon".equalsIgnoreCase(channel)) {
                client = AmazonBillingClient.getInstance(activity);
            } else if ("appgallery".equalsIgnoreCase(channel)) {
                client = HuaweiBillingClient.getInstance(activity);
            } else {
                client = MFBillingClient.getInstance(activity);
            }
        }
    }

    public static BillingManager getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (BillingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingManager(activity);
                }
            }
        }
        return INSTANCE;
    }

    public BillingClient getClient() {
        return client;
    }
}
