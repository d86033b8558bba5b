/*
 * Opens a web page in a Custom Tab, or in the default browser when no Custom Tabs service is
 * installed. It reports outcomes to Unity as JSON through sendCallbackToUnity. customTabOpened
 * marks a page that was launched but not yet answered. A redirect intent with REDIRECT_SCHEME and
 * one of the two hosts clears that flag and reports the query parameters. onResume reports a close
 * if no redirect arrived in time. The host activity must forward onCreate, onNewIntent, onStart,
 * onStop and onResume so that the service binding and the callbacks happen.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;

public class ASAAManager {

    /**
     * Both REDIRECT_HOST and VERIFICATION_HOST are accepted with this scheme in dealIntent.
     */
    public static final String REDIRECT_SCHEME = "com.mf.town";
    public static final String REDIRECT_HOST = "vpc-complete";
    public static final String VERIFICATION_HOST = "verification-complete";

    /**
     * This intent action is used to find installed packages that expose a Custom Tabs service.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    private static final String TAG = "ASAAManager";
    private Context mContext;
    /**
     * Set when a tab or browser is launched. It is cleared by a matching redirect in dealIntent or
     * by the onResume timeout, whichever runs first, so only one of them reports.
     */
    private boolean customTabOpened = false;
    private CustomTabActivityHelper mCustomTabActivityHelper = null;
    /**
     * True only when this openUrl call created the helper. It selects the 500 ms wait instead of
     * 0.
     */
    private boolean isCustomTabHelperCreateSoon = false;

    private static ASAAManager s_instance;

    private ASAAManager(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the package of the first service that PackageManager resolves, or null when the list
     * is empty. openUrl treats null as "use the plain browser".
     */
    public static String getPackageNameToUse(Context context) {

        final Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);

        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resolvedServiceList = packageManager.queryIntentServices(serviceIntent, 0);

        if (!resolvedServiceList.isEmpty()) {
            return resolvedServiceList.get(0).serviceInfo.packageName;
        }

        return null; // No preferred package found
    }

    /**
     * The context from the first call is kept for the singleton's lifetime. Contexts passed on
     * later calls are ignored.
     */
    public static ASAAManager getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new ASAAManager(context);
        }
        return s_instance;
    }

    /**
     * Returns null until getInstance has run at least once.
     */
    public static ASAAManager Instance() {
        return s_instance;
    }

    /**
     * A null or empty URL returns at once, without a callback to Unity.
     */
    public void openUrl(final String widgetUrl) {
        if (TextUtils.isEmpty(widgetUrl)) {
            return;
        }
        Log.i(TAG, widgetUrl);
        final String packageNameToUse = getPackageNameToUse(mContext);
        if (!TextUtils.isEmpty(packageNameToUse)) {
            if (mCustomTabActivityHelper == null) {
                mCustomTabActivityHelper = new CustomTabActivityHelper();
                mCustomTabActivityHelper.bindCustomTabsService(mContext);
                isCustomTabHelperCreateSoon = true;
            } else {
                isCustomTabHelperCreateSoon = false;
            }
            // give a freshly bound service a moment to connect before opening the tab
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(mCustomTabActivityHelper.getSession());
                    builder.setStartAnimations(mContext, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    builder.setExitAnimations(mContext, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    CustomTabsIntent customTabsIntent = builder.build();
                    // If the tab fails to open, the helper is unbound and dropped. The next
                    // openUrl then binds a new one and waits 500 ms again.
                    customTabOpened = CustomTabActivityHelper.openCustomTab(mContext, customTabsIntent, Uri.parse(widgetUrl));
                    if (!customTabOpened) {
                        mCustomTabActivityHelper.unbindCustomTabsService(mContext);
                        mCustomTabActivityHelper = null;
                        sendCallbackToUnity("FAIL", "", "", "Fail to open CustomTab");
                    } else {
                        Log.i(TAG, "Open Custom Tabs");
                    }
                }
            }, isCustomTabHelperCreateSoon ? 500 : 0);
        } else {
            Log.i(TAG, "No Custom Tabs supporting browser found.");
            showInBrowser(widgetUrl);
        }
    }

    /**
     * Only an Activity context can start the browser here. The flag is set before launching, so
     * onResume's close detection also covers the external browser.
     */
    private void showInBrowser(final String widgetUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(widgetUrl));
        try {
            if (mContext instanceof Activity) {
                customTabOpened = true;
                ((Activity) mContext).startActivity(intent);
            } else {
                sendCallbackToUnity("FAIL", "", "", "Fail to open Browser: context is not activity");
            }
        } catch (Exception e) {
            sendCallbackToUnity("FAIL", "", "", "Fail to open Browser");
        }
    }

    public void onCreate(Intent intent) {
        dealIntent(intent);
    }

    /**
     * Drops the service binding while the activity is stopped. onStart binds it again if a helper
     * exists.
     */
    public void onStop() {
        if (mCustomTabActivityHelper != null) {
            mCustomTabActivityHelper.unbindCustomTabsService(mContext);
        }
    }

    public void onStart() {
        if (mCustomTabActivityHelper != null) {
            mCustomTabActivityHelper.bindCustomTabsService(mContext);
        }
    }

    /**
     * Coming back with a page still pending waits 3000 ms. If no redirect cleared the flag in that
     * time, it reports FAIL with "CustomTab Close".
     */
    public void onResume() {
        if (customTabOpened) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (customTabOpened) {
                        customTabOpened = false;
                        Log.i(TAG, "CustomTab Close");
                        sendCallbackToUnity("FAIL", "", "", "CustomTab Close");
                    }
                }
            }, 3000);
        }
    }

    public void onNewIntent(Intent intent) {
        dealIntent(intent);
    }

    private void dealIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (REDIRECT_SCHEME.equals(scheme) && (REDIRECT_HOST.equals(host) || VERIFICATION_HOST.equals(host))) {
                customTabOpened = false;
                String sessionId = uri.getQueryParameter("sessionId");
                String verificationId = uri.getQueryParameter("verificationId");
                String status = uri.getQueryParameter("status");
                if (TextUtils.isEmpty(status)) {
                    status = uri.getQueryParameter("result");
                }
                Log.i(TAG, "sessionId:" + sessionId);
                sendCallbackToUnity(status, sessionId, verificationId, String.valueOf(uri));
            }
        }
    }

    /**
     * Sends the JSON to the Unity object "ASAAManager", method "OnResultFromNative". A null
     * argument makes JSONObject.put leave that key out. Any failure is only logged.
     */
    public void sendCallbackToUnity(String status, String sessionId, String verificationId, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("sessionId", sessionId);
            json.put("verificationId", verificationId);
            json.put("msg", msg);
            UnityPlayer.UnitySendMessage("ASAAManager", "OnResultFromNative", json.toString());
        } catch (Exception e) {
            Log.e(TAG, "Callback failed:" + e.getMessage());
        }
    }
}
