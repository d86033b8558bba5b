/*
 * Reads the install referrer string once per start call and hands the response code and referrer
 * to an IUnityInstallReferrer listener. It then ends the connection, so each later start
 * reconnects.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class CandyInstallReferrerClient {
    static final String TAG = "CandyInstallReferrerClient";

    private InstallReferrerClient referrerClient;
    private IUnityInstallReferrer listener;

    public CandyInstallReferrerClient(Activity activity, IUnityInstallReferrer listener) {
        referrerClient = InstallReferrerClient.newBuilder(activity).build();
        this.listener = listener;
    }

    public void start() {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Stays "" unless the code is OK and the client is ready.
                String referrer = "";
                try {
                    if (responseCode == InstallReferrerResponse.OK) {
                        if (referrerClient.isReady()) {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            referrer = response.getInstallReferrer();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading is reported to the listener as
                    // SERVICE_UNAVAILABLE, with the referrer left as it was.
                    responseCode = InstallReferrerResponse.SERVICE_UNAVAILABLE;
                }
                Log.i(TAG, String.format("code=%d, data=%s", responseCode, referrer));
                if (listener != null) {
                    listener.onReceive(responseCode, referrer);
                }
                // Disconnects after the listener has run. Errors from endConnection are ignored.
                try {
                    referrerClient.endConnection();
                } catch (Exception e) {
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.e(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }
}
