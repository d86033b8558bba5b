/*
 * Stand-in for HMS Core's Status: a result that may carry a screen to resolve it. Resolving
 * starts that screen for a result, which comes back to the activity's onActivityResult.
 */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
    private final Intent resolution;

    public Status(Intent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolution, requestCode);
    }
}
