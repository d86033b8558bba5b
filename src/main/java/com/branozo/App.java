/*
 * Application class that starts Firebase, gives WebView a separate data directory in each
 * non-default process, stores itself as a static instance, and tracks the most recently resumed
 * activity. When the activity named com.branozo.Main pauses while Main is gone or finishing, it
 * sends a "finish" update to a fixed content URI. closeTop finishes the tracked activity unless
 * that activity has one excluded class name.
 */
package com.branozo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

public class App extends MultiDexApplication {
    public App() {
    }

    private final String TAG = "ChocolateApp";

    private Activity topActivity;
    public static App instance;
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        // Must run before any WebView is created in this process, because the data-directory
        // suffix cannot be set once WebView is in use.
        initWebViewDataDirectory(this);
        App.instance = this;

        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                String className = activity.getLocalClassName();
                Log.d(TAG, "onActivityCreated:activity:" + className);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                String className = activity.getLocalClassName();
                // Only resume updates this field, so it keeps the last resumed activity.
                topActivity = activity;
                Log.d(TAG, "onActivityResumed:activity:" + className);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                String className = activity.getLocalClassName();
                Log.d(TAG, "onActivityPaused:activity:" + className);
                // The splash shutdown is sent only when Main pauses and no live Main remains,
                // meaning Main is null or finishing. An ordinary pause of a running Main does
                // nothing.
                if("com.branozo.Main".equals(className)){
                        if(Main.getMain() == null){
                            finishSplash();
                        }else if(Main.getMain().isFinishing()){
                            finishSplash();
                        }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

    }

    /**
     * Needs onCreate to have set instance first; otherwise getInstance returns null and this call
     * throws.
     */
    public static void closeTopActivity(){
        getInstance().closeTop();
    }

    public void closeTop(){
        Log.d(TAG, "closeTop");
        if(topActivity != null) {
            if(!"candy.Main".equals(topActivity.getLocalClassName())){
                topActivity.finish();
            }
        }
    }

    public Activity getTopActivity(){
        return topActivity;
    }

    /**
     * Finds this process's name by matching its pid in the running-process list. Returns null when
     * the context is null, no entry matches, or the lookup throws.
     */
    public static String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * From Android 9, WebView will not share one data directory across an app's processes, so each
     * non-default process gets its own suffix. The main process keeps the default, and a null name
     * falls back to a fixed suffix.
     */
    public static void initWebViewDataDirectory(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = App.getProcessName(context);
            if (!context.getPackageName().equals(processName)) { //判断不等于默认进程名称
                if(processName == null){
                    processName = "com.mf.town:Game";
                }
                Log.d("chocolateApp", "processName:" + processName);
                try {
                    WebView.setDataDirectorySuffix(processName);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void finishSplash(){
        Log.d(TAG, "finish splash");
        ContentResolver contentResolver = getContentResolver();
        Uri uri = Uri.parse("content://com.mf.town.provider");
        ContentValues contentValues = new ContentValues();
        // The key and the "finish" value must match exactly what the receiving provider checks
        // for.
        contentValues.put("finishSplashKey", "finish");
        int rowsAffected = contentResolver.update(uri, contentValues, null, null);
        Log.d(TAG, "rowsAffected:" + rowsAffected);
    }

}
