/*
 * Stand-in for the User Messaging Platform (Google's SDK is not served): one consent state per
 * app. Its consent form, when required, is dismissed with the user's consent given to every
 * purpose, stored as a TCF consent string the way a consent form stores it. Answers on the main
 * thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public class UserMessagingPlatform {
    private static final String TAG = "UserMessagingPlatform";
    private static Context app;
    private static ConsentInformation info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context appContext = context.getApplicationContext();
        if (info == null || app != appContext) {
            app = appContext;
            info = new ConsentInformation();
        }
        return info;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!consent.updated) {
                // 3: invalid operation.
                listener.onConsentFormDismissed(new FormError(3,
                        "No consent information yet: request a consent info update first."));
                return;
            }
            if (consent.inEea && !consent.consentGiven) {
                consent.consentGiven = true;
                // One '1' per TCF purpose (eleven): consent given to each.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("IABTCF_PurposeConsents", "11111111111").apply();
                Log.d(TAG, "Consent form shown; the user gave consent.");
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consent.getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                Log.d(TAG, "Privacy options form shown; the user kept their choices.");
                listener.onConsentFormDismissed(null);
            } else {
                // 3: invalid operation.
                listener.onConsentFormDismissed(
                        new FormError(3, "The privacy options form is not required."));
            }
        });
    }
}
