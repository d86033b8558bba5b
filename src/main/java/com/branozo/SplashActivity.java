/*
 * Shows a layout looked up by name and at once starts `Main`. It passes on "call_class", the
 * intent's data URI, and the auto-run extra when it contains "StartAutoRun". It does not finish
 * itself, and it keeps a static reference to itself that `onDestroy` clears.
 */
package com.branozo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import candy.utils.LoadResourceUtil;

public class SplashActivity extends Activity {
    public static Activity currentActivity;
    private  final String TAG = "SplashActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static reference to the most recently created instance, cleared when it is destroyed.
        currentActivity = this;
        // The layout ID is resolved at run time from its type and name.
        int layoutId = LoadResourceUtil.getInstance().getResourceID("layout", "activity_splash", this);
        setContentView(layoutId);
        Intent intent = new Intent(SplashActivity.this, Main.class);
        // Errors while copying extras are swallowed, and `Main` is still started with whatever was
        // copied.
        try {
            String fromAd = getIntent().getStringExtra("call_class");
            if (!TextUtils.isEmpty(fromAd)) {
                intent.putExtra("call_class", fromAd);
                Log.d(TAG, " fromAd:" + fromAd);
            }
            intent.setData(getIntent().getData());
            String fromAutoRun = getIntent().getStringExtra("call_from_auto_run");
            Log.d(TAG, "onNewIntent fromAutoRun:" + fromAutoRun);
            if (!TextUtils.isEmpty(fromAutoRun) && fromAutoRun.contains("StartAutoRun")) {
                intent.putExtra("call_from_auto_run", fromAutoRun);
            }
        } catch (Exception e) {
        }
        startActivity(intent);

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Clears the reference only if it still points to this instance, so a newer splash keeps
        // its entry.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
