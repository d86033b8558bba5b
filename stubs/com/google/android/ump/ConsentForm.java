/* Stand-in for the User Messaging Platform's consent form; only its dismissal listener is named. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form was shown and dismissed, or was not needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
