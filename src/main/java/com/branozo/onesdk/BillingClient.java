package com.branozo.onesdk;

import android.content.Intent;

/**
 * Base of the store clients that BillingManager hands out. Main drives the lifecycle calls; the
 * game calls each store's own init, purchase, queryPurchases and finish.
 */
public abstract class BillingClient {
    public abstract void create();

    public abstract void resume();

    /** Stores that hold no connection need nothing here. */
    public void destroy() {
    }

    /** Results of activities that a store started, forwarded by Main.onActivityResult. */
    public void handleAR(int requestCode, int resultCode, Intent data) {
    }
}
