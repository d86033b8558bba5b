/*
 * Abstract entry point for rewarded-ad calls from the game; getInstance fills in Unity's current
 * activity when none is passed and returns the single AdMobClientSDK.
 */
package com.branozo;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public abstract class AdClientSDK {
    private final String TAG = "AdClientSDK";
    
    public static AdClientSDK getInstance(Activity activity, IUnityAds listener) {
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        
        // Later calls get the object built on the first call, and their activity and listener are
        // ignored.
        return AdMobClientSDK.getInstance(activity, listener);
    }
    
    public abstract String getLoadedNetwork();
    public abstract void init(String key);
    public abstract void loadAd(String key);
    public abstract boolean isAdReady();
    public abstract String showAd();
}
