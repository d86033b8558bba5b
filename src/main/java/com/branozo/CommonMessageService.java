/*
 * Binds the rewarded-ad client to the game across the process boundary: Main binds this service
 * and gets the ISDKController stub, and the game registers an ISDKState through it. Ad events come
 * into adListener and reach that ISDKState through notifyState. sdkState and inited are the only
 * state the calls share. Callbacks that arrive before registerSDKCallBack, or after mainDestroy,
 * are logged and dropped. Each showAd starts a 5-second time-out, which OnAdShowed or
 * OnAdShowFailed cancels, and OnAdClosed brings SplashActivity forward with call_class set.
 */
package com.branozo;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

/**
 * Runs the rewarded ads for the game beside SplashActivity. Main binds it and calls it through
 * ISDKController; every ad callback goes back through the ISDKState that AdMobClient registered.
 */
public class CommonMessageService extends Service {
    private static final String TAG = "CommonMessageService";
    /** An ad that has not reported OnAdShowed this long after showAd is reported as a time-out. */
    private static final long AD_SHOW_TIMEOUT_MILLISECONDS = 5000;

    /**
     * Runs on the main looper, so the time-out always fires on the main thread, whichever thread
     * called showAd.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by registerSDKCallBack and mainDestroy and read by ad callbacks, which may run on
     * different threads, so it is volatile.
     */
    private volatile ISDKState sdkState;
    /**
     * Only callFunction reads this flag; the controller's init method re-initialises whatever its
     * value.
     */
    private boolean inited = false;

    private interface StateCall {
        void call(ISDKState state) throws RemoteException;
    }

    /** Hands one callback on to the registered ISDKState, if there is one. */
    private void notifyState(String name, StateCall stateCall) {
        Log.d(TAG, name);
        // Read once into a local so that a mainDestroy between the null check and the call cannot
        // clear it midway.
        ISDKState state = sdkState;
        if (state == null) {
            return;
        }
        try {
            stateCall.call(state);
        } catch (RemoteException e) {
            Log.w(TAG, name + " failed: " + e.getMessage());
        }
    }

    /**
     * One shared Runnable instance, so removeCallbacks in showAd, OnAdShowed and OnAdShowFailed
     * can cancel exactly this posting.
     */
    private final Runnable adTimeOut = () -> notifyState("OnAdTimeOut", ISDKState::OnAdTimeOut);

    private final IUnityAds adListener = new IUnityAds() {
        @Override
        public void OnAdInited() {
            notifyState("OnAdInited", ISDKState::OnAdInited);
        }

        @Override
        public void OnAdLoaded(boolean isSuccess, String message) {
            notifyState("OnAdLoaded", state -> state.OnAdLoaded(isSuccess, message));
        }

        @Override
        public void OnAdClicked() {
            notifyState("OnAdClicked", ISDKState::OnAdClicked);
        }

        @Override
        public void OnAdRewarded(String rewardType, int rewardAmount) {
            notifyState("OnAdRewarded", state -> state.OnAdRewarded(rewardType, rewardAmount));
        }

        @Override
        public void OnAdShowed() {
            handler.removeCallbacks(adTimeOut);
            notifyState("OnAdShowed", ISDKState::OnAdShowed);
        }

        @Override
        public void OnAdShowFailed(String message) {
            handler.removeCallbacks(adTimeOut);
            notifyState("OnAdShowFailed", state -> state.OnAdShowFailed(message));
        }

        @Override
        public void OnAdClosed() {
            notifyState("OnAdClosed", ISDKState::OnAdClosed);
            // Back to the game: SplashActivity hands call_class on to Main's onNewIntent.
            Intent intent = new Intent(CommonMessageService.this, SplashActivity.class);
            intent.putExtra("call_class", "call_from_ad");
            // The start comes from a Service context, not an activity, so NEW_TASK is needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void OnAdEarned(String currencyCode, double value, int precisionType, String responseInfo) {
            notifyState("OnAdEarned", state -> state.OnAdEarned(currencyCode, value, precisionType, responseInfo));
        }
    };

    private AdClientSDK adClient() {
        return AdClientSDK.getInstance(SplashActivity.currentActivity, adListener);
    }

    private void initAds(String key) {
        // The flag is set before the client's init runs, so an init that fails still counts as
        // done for callFunction.
        inited = true;
        adClient().init(key);
    }

    private final ISDKController.Stub controller = new ISDKController.Stub() {
        @Override
        public void registerSDKCallBack(ISDKState callback) {
            // Replaces any earlier callback rather than adding to it.
            sdkState = callback;
        }

        @Override
        public void init(String key) {
            initAds(key);
        }

        @Override
        public void loadAd(String key) {
            adClient().loadAd(key);
        }

        @Override
        public String getLoadedNetwork() {
            return adClient().getLoadedNetwork();
        }

        @Override
        public boolean isAdReady() {
            return adClient().isAdReady();
        }

        @Override
        public boolean isAdProgressError() {
            Activity activity = SplashActivity.currentActivity;
            // Reports an error when no splash activity is set, or when it is finishing or
            // destroyed.
            return activity == null || activity.isFinishing() || activity.isDestroyed();
        }

        @Override
        public String showAd(String id) {
            // Cancelling before posting restarts the window: a second showAd 3 s after the first
            // times out 5 s after the second, not 2 s later.
            handler.removeCallbacks(adTimeOut);
            handler.postDelayed(adTimeOut, AD_SHOW_TIMEOUT_MILLISECONDS);
            return adClient().showAd();
        }

        @Override
        public void callFunction(Bundle bundle) {
            String appKey = bundle.getString("appKey");
            // Inits only on a return from a closed ad, only once per service instance, and only
            // with a non-empty key; a later return with inited true does nothing.
            if ("call_from_ad".equals(bundle.getString("call_class")) && !inited && !TextUtils.isEmpty(appKey)) {
                initAds(appKey);
            }
        }

        @Override
        public void mainDestroy() {
            // From here on, callbacks are dropped until the game registers again.
            sdkState = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return controller;
    }
}
