/*
 * Hosts the Unity game and forwards its lifecycle events to the billing, BI and ASAA managers. On
 * create it attaches hidden auto-test widgets, starts Firebase and fetches a per-version remote
 * JSON config that decides the mode `DebuggingAgent` starts in two seconds later. Each start binds
 * `CommonMessageService`, and the connection stores the `ISDKController` proxy. Ad-launch intents
 * and `onDestroy` later call through that proxy. When the activity finishes, pausing calls the
 * native `onexitlua` and then kills the process after half a second.
 */
package com.branozo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import candy.utils.LoadResourceUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.branozo.onesdk.ASAAManager;
import com.branozo.onesdk.BillingManager;
import com.branozo.onesdk.GoogleLoginClient;
import com.branozo.onesdk.Platform;
import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.utils.SharedPreferencesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends UnityPlayerActivity {
    private static final int UNNECESSARY_PERMISSION_REQUEST_CODE = 1225;
    private String TAG = "Main";
    private Handler handler = null;
    private Messenger messenger = null;
    /**
     * Set as soon as a bind is attempted and cleared only in `onServiceDisconnected`, so repeated
     * `onStart` calls do not bind twice.
     */
    boolean bindCommonMessageServiceFlag; //true - is binding service
    /**
     * Holds what `bindService` returned; `onDestroy` unbinds only when this is true.
     */
    private boolean bound;
    /**
     * Null until `onServiceConnected` runs, and set back to null when the connection is lost.
     */
    ISDKController isdkController = null;
    EditText editText;
    private RequestQueue queue;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String fromAd = intent.getStringExtra("call_class");
        Log.d(TAG, "new intent fromAd:" + fromAd);
        // Only intents tagged "call_from_ad" send a bundle to the service; the bundle gets an
        // "appKey" only when an `AdMobClient` instance already exists.
        if ("call_from_ad".equals(fromAd)) {
            Bundle bundle = new Bundle();
            bundle.putString("call_class", fromAd);
            AdMobClient admobClient = AdMobClient.getInstance();
            if (admobClient != null) {
                admobClient.registerSDKCallback();
                bundle.putString("appKey", admobClient.appKey);

            }
            // The service call runs on its own thread, off the UI thread, and any exception it
            // throws is printed and dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        isdkController.callFunction(bundle );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        ASAAManager.getInstance(this).onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // `super.onCreate` must run first because the auto-run widgets are added to
        // `mUnityPlayer`.
        createAutoRunView(getIntent().getStringExtra("call_from_auto_run"));
        BIManager.getInstance().logMainCreateTime();
        try {
            // Firebase start-up errors are ignored so billing, ad id and config setup still run.
            FirebaseApp.initializeApp(this);
        } catch (Exception ex) {
        }
        BillingManager.getInstance(this).getClient().create();

        //Get google ad id
        Platform.StartGoogleAdidRetrive(this);
        // The handler and the request queue must exist before `requestDbgConfig`, whose callbacks
        // use the queue and post to this handler.
        handler = new Handler();
        queue = Volley.newRequestQueue(this);
        requestDbgConfig();

        //get register token for firebase
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        Platform.FCM_TOKEN = task.getResult();
                    }
                });
        } catch (Exception e) {
        }
        ASAAManager.getInstance(this).onCreate(getIntent());
    }

    /**
     * Puts the app's `versionName` into the config URL, falling back to "1.0" if the package
     * lookup throws. The agent is started on every outcome: mode 1 only when the response passes
     * `isDebugOn`, and mode 0 when it fails that check or the request errors.
     */
    private void requestDbgConfig() {
        String version = "1.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        String configUrl = String.format("https://config.example/chocolate_dump_%s/dbg.config", version);
        final String finalVersion = version;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, configUrl, null,
                response -> {
                    if (isDebugOn(response)) {
                        startDebugAgent(finalVersion, 1);
                    } else {
                        startDebugAgent(finalVersion, 0);
                    }
                },
                error -> {
                    startDebugAgent(finalVersion, 0);
                });
        queue.add(jsonObjectRequest);
    }

    /**
     * Builds the agent from the native library and data directories after a 2000 ms delay on the
     * main-thread handler.
     */
    private void startDebugAgent(String version, int isConfigOn) {
        handler.postDelayed(() -> {
            DebuggingAgent agent = new DebuggingAgent(
                    getApplicationInfo().nativeLibraryDir, getApplicationInfo().dataDir, version, isConfigOn);
            agent.start();
        }, 2000);
    }

    /**
     * A "flag" of 1 gives true and 0 gives false, while 2 filters by `Build.MODEL`. Any other
     * value gives false, as does a missing flag, because `getInt` then throws and the exception is
     * caught. Example: flag 2 with includes ["Pixel 7"] on model "pixel 7" gives true, since the
     * match ignores case.
     */
    private boolean isDebugOn(JSONObject response) {
        boolean isConfigOn = false;
        try {
            int flag = response.getInt("flag");
            if (flag == 1) {
                isConfigOn = true;
            }
            String model = android.os.Build.MODEL;
            // Cases 0 and 1 change nothing here because flag 1 was already handled above.
            switch (flag) {
                case 0: {
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    // "includes" takes priority: when it is present, "excludes" is never read. An
                    // empty includes list gives false.
                    if(response.has("includes")){
                        JSONArray includes = response.getJSONArray("includes");
                        if (includes != null && includes.length() > 0) {
                            boolean isInIncludes = false;
                            for (int i = 0; i < includes.length(); i++) {
                                if(model.equalsIgnoreCase(includes.getString(i))){
                                    isInIncludes = true;
                                    break;
                                }
                            }
                            if (isInIncludes) {
                                isConfigOn = true;
                            }
                        }  
                    }else if(response.has("excludes")){
                        isConfigOn = true;
                        JSONArray excludes = response.getJSONArray("excludes");
                        if (excludes != null && excludes.length() > 0) {
                            for (int i = 0; i < excludes.length(); i++) {
                                if(model.equalsIgnoreCase(excludes.getString(i))){
                                    isConfigOn = false;
                                    break;
                                }
                            }
                        } 
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfigOn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BIManager.getInstance().onResume();
        BillingManager.getInstance(this).getClient().resume();
        ASAAManager.getInstance(this).onResume();
    }

    @Override
    protected void onStop(){
        super.onStop();
        BIManager.getInstance().onStop();
        ASAAManager.getInstance(this).onStop();
    }

    //place login result handling
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The billing client sees every activity result; Google login gets them only when its
        // singleton exists.
        BillingManager.getInstance(this).getClient().handleAR(requestCode, resultCode, data);
        if (GoogleLoginClient.INSTANCE != null) {
            GoogleLoginClient.INSTANCE.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        BillingManager.getInstance(this).getClient().destroy();
        if (bound) {
            Log.d(TAG, "onDestroy: unbind");
            unbindService(serviceConnection);
            bound = false;
        }
        try {
            // On API 25 and lower, the Unity player's child views are removed before destroy;
            // exceptions from this block are dropped so `super.onDestroy` still runs.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                mUnityPlayer.removeAllViews();
            }
            isdkController.mainDestroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        BIManager.getInstance().onWindowFocusChanged(focus);
    }

    /**
     * Runs `gameInit` on every call, which may show the one-time notification permission request,
     * then returns the controller, which can be null.
     */
    public ISDKController getISDKController() {
        gameInit();
        return isdkController;
    }

    /**
     * Returns null when Unity's current activity is unset or belongs to another class.
     */
    public static Main getMain() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity instanceof Main) {
            return (Main) activity;
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart:" + android.os.Process.myPid());
        bindCommonMessageService();
        ASAAManager.getInstance(this).onStart();
    }
    public void bindCommonMessageService() {
        Log.d(TAG, "bindCommonMessageService");
        if (bindCommonMessageServiceFlag) //true means binding service
        {
            return;
        }
        Log.d(TAG, "bindCommonMessageService true");
        bindCommonMessageServiceFlag = true;
        Intent intent = new Intent(this, CommonMessageService.class);
        // `BIND_AUTO_CREATE` creates the service if it is not running.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        //when the binding service have be established, this method will be called
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("MainActivity", "onServiceConnected: ");
            // The AIDL stub turns the raw binder into the controller interface that the rest of
            // the class calls.
            isdkController = ISDKController.Stub.asInterface(service);
            // The game's ad client may have asked to register before the connection came.
            if (AdMobClient.getInstance() != null) {
                AdMobClient.getInstance().registerSDKCallback();
            }
        }

        //called when the service connection is lost
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("MainActivity", "onServiceDisconnected: ");
            // Clearing the flag lets the next `onStart` bind again.
            bindCommonMessageServiceFlag = false;
            isdkController = null;
        }
    };

    /**
     * May be called from any thread: it moves to the UI thread, waits 1000 ms, then opens
     * `SplashActivity`, which starts `Main` again.
     */
    public void onAdTimeOut() {
        Log.d(TAG, "onAdTimeOut");
        runOnUiThread(new Runnable() { //to run in main thread
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Main.this, SplashActivity.class);
                        startActivity(intent);
                    }
                }, 1000 );
            }
        });
    }

    /**
     * Runs once only. The stored flag is cleared before the check, so the request happens at most
     * once, and only on Android 13 or later, where `POST_NOTIFICATIONS` is a runtime permission.
     */
    public void gameInit() {
        if(SharedPreferencesUtil.getInstance(this).getFirstRequestPermissionFlag() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            SharedPreferencesUtil.getInstance(this).putFirstRequestPermissionFlag(false);
            if (!checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermission(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

    }

    private boolean checkPermission(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String p) {
        // The request code is fixed, and this class does not override the permission result
        // callback.
        ActivityCompat.requestPermissions(this, new String[]{p}, UNNECESSARY_PERMISSION_REQUEST_CODE );
    }

    /**
     * Implemented in a native library; if that library is not loaded, calling it throws
     * `UnsatisfiedLinkError`, which `pauseActivity` catches.
     */
    private final native int onexitlua();

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        pauseActivity();
        super.onPause();
    }

    /**
     * Acts only while the activity is finishing: it calls the native `onexitlua`, then a
     * background thread sleeps 500 ms and calls `System.exit(0)`. An interrupt only shortens the
     * wait.
     */
    private void pauseActivity() {
        if (isFinishing()) {
            Log.d(TAG, "onPause: isFinishing");
            try {
                int result = onexitlua();
                Log.d(TAG, "XLua JNI " + result);
            }  catch (UnsatisfiedLinkError e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.d(TAG, "XLua JNI  onexitlua UnsatisfiedLinkError:" + e.getMessage());
            } catch (Exception e) {
                Log.d(TAG, "XLua JNI onexitlua exception:" + e.getMessage());
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "In UnityPlayer.shutdown()");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Thread.sleep:" + e.getMessage());
                    }
                    Log.d(TAG, "System.exit");
                    System.exit(0);
                }
            }).start();
        }
    }
    //for auto test
    private void createAutoRunView(String fromAutoRun) {
        Log.d(TAG, "new intent fromAutoRun:" + fromAutoRun);
        editText = new EditText(this);
        // IDs are looked up by resource name so that automated tests can find these views.
        editText.setId(LoadResourceUtil.getInstance().getId(this,"mf_autotest_et"));
        FrameLayout.LayoutParams etParams = new FrameLayout.LayoutParams(1, 1);
        editText.setHint("hint message");

        editText.setLayoutParams(etParams);
        editText.setBackgroundColor(Color.TRANSPARENT);

        Button btn = new Button(this);
        btn.setId(LoadResourceUtil.getInstance().getId(this,"mf_autotest_btn"));
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(1, 1);
        btn.setText("");
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setLayoutParams(btnParams);
        btn.setOnClickListener(view -> {
            if(checkIfFrameLayoutContainsEditText(mUnityPlayer)) {
                String msg = editText.getText().toString();
                Log.d(TAG, "btn text:" + msg);
                Platform.setAutoRunMessage(msg, true);
            } else {
                Log.d(TAG, "btn add EditText");
                mUnityPlayer.addView(editText, 0);
            }
        });
        mUnityPlayer.addView(btn, 0);

        if (!TextUtils.isEmpty(fromAutoRun) && fromAutoRun.contains("StartAutoRun")) {
            mUnityPlayer.addView(editText, 0);
            editText.setText(fromAutoRun);
            Platform.setAutoRunMessage(fromAutoRun, false);
        }
    }

    /**
     * Returns true for any direct `EditText` child, not only the `editText` field.
     */
    private boolean checkIfFrameLayoutContainsEditText(FrameLayout frameLayout) {
        int childCount = frameLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = frameLayout.getChildAt(i);
            if (childView instanceof EditText) {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe to call from any thread, because the text is set on the UI thread; `editText` is
     * assigned in `onCreate`.
     */
    public void updateAutoRunStatus(String msg) {
        runOnUiThread(() -> {
            Log.d(TAG, "updateAutoRunStatus:" + msg);
            editText.setText(msg);
        });
    }
}
