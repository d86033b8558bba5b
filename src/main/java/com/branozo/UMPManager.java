/*
 * A lazily created singleton over the Google User Messaging Platform consent API. `init` must run
 * first: it stores `consentInformation` and requests a consent update. The form, ad-permission and
 * privacy checks all read that stored object, and some of them do nothing or return false before
 * `init` has run.
 */
package com.branozo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class UMPManager {

    /**
     * `volatile` together with the double null check in `getInstance` creates one instance even
     * when threads race.
     */
    private static volatile UMPManager INSTANCE;

    private  final String TAG = "UMPManager";
    private ConsentInformation consentInformation;


    public static UMPManager getInstance() {
        if (INSTANCE == null) {
            synchronized (UMPManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UMPManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Both results are only logged; a failed update is not retried.
     */
    public void init(Activity activity, String consentDebugSettingsStr) {
        ConsentRequestParameters params = getConsentRequestParameters(activity, consentDebugSettingsStr);
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    Log.d(TAG, "OnConsentInfoUpdateSuccessListener ******");
                },
                (FormError requestConsentError) -> {
                    String errMsg = String.format("%s:+++: %s",requestConsentError.getErrorCode(), requestConsentError.getMessage());
                    Log.w(TAG, errMsg);
                }
        );
    }

    /**
     * A null or empty string gives plain parameters. Any other string forces EEA debug geography
     * and registers that string as a test-device hashed ID.
     */
    public ConsentRequestParameters getConsentRequestParameters(Activity activity, String consentDebugSettingsStr) {
        ConsentRequestParameters params;
        if (TextUtils.isEmpty(consentDebugSettingsStr)) {
            params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        } else {
            ConsentDebugSettings consentDebugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                    .addTestDeviceHashedId(consentDebugSettingsStr)
                    .build();

            params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .setConsentDebugSettings(consentDebugSettings)
                    .build();
        }
        return params;
    }

    /**
     * Does nothing before `init`. Errors are logged, and the `canRequestAds` result is only
     * logged.
     */
    public void loadAndShowConsentFormIfRequired(Activity activity) {
        if(consentInformation == null){
            return;
        }
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                activity,
                loadAndShowError -> {
                    if (loadAndShowError != null) {
                        String errMsg = String.format("%s:----: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
                        Log.w(TAG, errMsg);
                    }
                    if (consentInformation.canRequestAds()) {
                        Log.d(TAG, "canRequestAds ****** true");
                    }
                });
    }

    /**
     * Returns false before `init`.
     */
    public boolean canRequestAds() {
        if(consentInformation == null){
            return false;
        }
        Log.d(TAG, "canRequestAds:" + consentInformation.canRequestAds());
        return consentInformation.canRequestAds();
    }

    /**
     * Reads `consentInformation` directly, so `init` must have run first.
     */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Returns true without reading preferences when privacy options are not required. Otherwise it
     * reads the first character of the stored string: "1011" gives true, "0111" gives false, and a
     * missing key reads as "", which gives false.
     */
    public boolean hasConsentForPurposeOne(Activity activity) {
        if (!isPrivacyOptionsRequired()) {
            return true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // TCF purpose consents string; the first character is purpose one
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");

        if (!purposeConsents.isEmpty()) {
            String purposeOneString = String.valueOf(purposeConsents.charAt(0));
            return purposeOneString.equals("1");
        }
        return false;
    }

    /**
     * Form errors are only logged; nothing is returned to the caller.
     */
    public void showPrivacyOptionsForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                formError -> {
                    if (formError != null) {
                        String errMsg = "formError:" + formError.getMessage() + formError.getErrorCode();
                        Log.d(TAG, errMsg);
                    }
                }
        );
    }
}
