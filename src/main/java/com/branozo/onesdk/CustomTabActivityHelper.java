package com.branozo.onesdk;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * Keeps one Custom Tabs connection and a cached session for the browser chosen by ASAAManager.
 */
public class CustomTabActivityHelper {
    private static final String TAG = "CustomTabHelper";

    private CustomTabsSession mCustomTabsSession;

    private CustomTabsClient mClient;

    private CustomTabsServiceConnection mConnection;

    /**
     * 绑定Service
     *
     * @param context An {@link Activity}.
     */
    public void bindCustomTabsService(Context context) {
        // A connection that is bound, or still connecting, is kept.
        if (mConnection != null) {
            return;
        }

        // Null means no installed browser supports Custom Tabs; nothing is bound, and unbind stays
        // a no-op if it never bound before.
        String packageName = ASAAManager.getPackageNameToUse(context);
        if (packageName == null) {
            Log.w(TAG, "No Custom Tabs supporting browser found.");
            return;
        }

        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name,
                                                     CustomTabsClient client) {
                mClient = client;
                // Warmup lets the browser preload; 0L passes no flags.
                mClient.warmup(0L);

                Log.i(TAG, "Custom Tabs Service connected and warmed up.");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The session belongs to the lost client, so it is dropped too and getSession
                // builds a new one after reconnect.
                mClient = null;
                mCustomTabsSession = null;
                Log.i(TAG, "Custom Tabs Service disconnected.");
            }
        };

        CustomTabsClient.bindCustomTabsService(context, packageName, mConnection);

    }

    /**
     * Unbinds the Activity from the Custom Tabs Service.
     *
     * @param context An {@link Activity} that is bound to the service.
     */
    public void unbindCustomTabsService(Context context) {
        if (mConnection == null) {
            return;
        }

        context.unbindService(mConnection);
        mConnection = null;
        mClient = null;
        mCustomTabsSession = null;
    }

    /**
     * Creates or retrieves an exiting CustomTabsSession.
     *
     * @return a CustomTabsSession, or null if the service is not connected.
     */
    public CustomTabsSession getSession() {
        if (mClient == null) {
            return null;
        } else if (mCustomTabsSession == null) {
            // No navigation callback is attached; the session is reused until disconnect or unbind
            // clears it.
            mCustomTabsSession = mClient.newSession(null);
        }
        return mCustomTabsSession;
    }

    /**
     * 打开
     * Opens the URL on a Custom Tab.
     *
     * @param context         The host context.
     * @param customTabsIntent a CustomTabsIntent to be used if Custom Tabs is available.
     * @param uri             the Uri to be opened.
     * @return true if the Custom Tab was launched, false otherwise.
     */
    public static boolean openCustomTab(Context context,
                                        CustomTabsIntent customTabsIntent,
                                        Uri uri) {
        // Any launch failure, such as no activity to handle the Uri, returns false instead of
        // throwing.
        try {
            customTabsIntent.launchUrl(context, uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
