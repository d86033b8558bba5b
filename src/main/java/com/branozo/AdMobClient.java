/*
 * Passes ad requests from the game to the controller that Main hands out, and relays the
 * controller's callbacks back to the IUnityAds listener through a binder stub. Main is read once
 * in the constructor, which also stores this object as the static instance. Most methods then call
 * main.getISDKController() inside a try block, so a missing Main or controller becomes a printed
 * exception and a fallback result such as "", false or a failed-load callback. Consent and privacy
 * calls go to UMPManager.
 */
package com.branozo;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

public class AdMobClient {
    static final String TAG = "AdMobClient";
    public String appKey;

    private final IUnityAds _listener;
    private Main main = null;

    /**
     * Callback object given to the controller. Each method passes its event straight to _listener,
     * with two exceptions: OnAdShowFailed sends the fixed label "OwnAd" and only logs the real
     * message, and OnAdTimeOut goes to Main instead.
     */
    ISDKState.Stub isdkState = new ISDKState.Stub() {

        @Override
        public void OnAdInited() throws RemoteException {
            _listener.OnAdInited();
        }

        @Override
        public void OnAdLoaded(boolean isSuccess, String message) throws RemoteException {
            _listener.OnAdLoaded(isSuccess, message);
        }

        @Override
        public void OnAdClicked() throws RemoteException {
            _listener.OnAdClicked();
        }

        @Override
        public void OnAdRewarded(String rewardType, int rewardAmount) throws RemoteException {
            _listener.OnAdRewarded(rewardType, rewardAmount);
        }

        @Override
        public void OnAdShowed() throws RemoteException {
            _listener.OnAdShowed();
        }

        @Override
        public void OnAdShowFailed(String message) throws RemoteException {
            _listener.OnAdShowFailed("OwnAd");
            Log.d(TAG, "OnAdShowFailed:" + message);
        }

        @Override
        public void OnAdClosed() throws RemoteException {
            _listener.OnAdClosed();
        }

        @Override
        public void OnAdEarned(String currencyCode, double value, int precisionType, String responseInfo) throws RemoteException {
            _listener.OnAdEarned(currencyCode, value, precisionType, responseInfo);
        }

        @Override
        public void OnAdTimeOut() throws RemoteException {
            // Uses the Main read at construction or later refreshed by adProgressStatus.
            main.onAdTimeOut();
        }

        // Declared by ISDKState, as the override shows, but carries no event here.
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
                throws RemoteException {

        }
    };

    public static AdMobClient getInstance() {
        return instance;
    }

    /**
     * Overwritten by every constructor call, so it refers to the most recently built client and is
     * null until one exists.
     */
    private static AdMobClient instance;

    /**
     * The callback stub is registered only when Main and its controller both exist. Otherwise
     * registration waits for registerSDKCallback, which Main calls once the service connects.
     */
    public AdMobClient(Activity activity, IUnityAds listener) {
        _listener = listener;
        main = Main.getMain();
        instance = this;
        try {
            // isdkState is a field initializer and is set before this body runs, so only the Main
            // and controller tests can stop registration here.
            if ((main == null) || (main.getISDKController() == null) || (isdkState == null)) {
                Log.d(TAG, "AdMobClient null");
                return;
            }
            main.getISDKController().registerSDKCallBack(isdkState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No null checks here: a missing main or controller throws, and the catch prints the error.
     */
    public void registerSDKCallback(){
        try {
            main.getISDKController().registerSDKCallBack(isdkState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(String key) {
        Log.d(TAG, "init");
        // The key is stored even when the controller is absent and nothing is forwarded.
        appKey = key;
        try {
            if (main != null) {
                if (main.getISDKController() == null) {
                    return;
                }
                main.getISDKController().init(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAd(String key) {
        Log.d(TAG, "loadAd");
        try {
            main.getISDKController().loadAd(key);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed forward is reported to the game as a failed load carrying the exception
            // text, so the game is not left waiting for a callback.
            _listener.OnAdLoaded(false, e.toString());
        }
    }

    /**
     * An empty string covers no Main, no controller, and a call that throws.
     */
    public String getLoadedNetwork() {
        try {
            if (main != null) {
                if (main.getISDKController() == null) {
                    return "";
                }
                return main.getISDKController().getLoadedNetwork();
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isAdReady() {
        Log.d(TAG, "isAdReady");
        try {
            return main.getISDKController().isAdReady();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isAdShowError(){
        Log.d(TAG, "isAdShowError");
        return false;
    }

    /**
     * Builds a diagnostic string that starts with "true" and adds a tag for each recovery step.
     * For example, with no controller and a successful rebind the result is
     * "true_controller-null_adProgressError-false". A thrown exception appends "_e-" and its
     * message.
     */
    public String adProgressStatus(){
        Log.d(TAG, "isAdProgressError");
        String status = "true";
        try {
            if(main == null){
                status+="_main-null";
                main = Main.getMain();
            }

            if(main.getISDKController() == null){
                status+="_controller-null";
                // Asks Main to rebind and then re-registers the callback. If the controller is
                // still null after this, the next line throws, and the catch adds the "_e-"
                // suffix.
                main.bindCommonMessageService();
                registerSDKCallback();
            }

            status+="_adProgressError-"+main.getISDKController().isAdProgressError();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"progress was killed");
            status+="_e-"+e.getMessage();
        }

        Log.d(TAG, status);
        return status;
    }

    public void initUMPManager(String appKey){
        // Passes the Main read at construction, which is null if Main did not exist then.
        UMPManager.getInstance().init(main, appKey);
    }

    /** Calls UMPManager.loadAndShowConsentFormIfRequired on the UI thread. */
    public void loadAndShowConsentFormIfRequired() {

        // Reads Main again instead of using the field, and returns quietly when there is none.
        final Main main = Main.getMain();

        if (main == null) {
            return;
        }

        main.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        UMPManager.getInstance().loadAndShowConsentFormIfRequired(main);
                    }
                });


    }

    /** public function of UMPManager.canRequestAds. */
    public boolean canRequestAds() {
        return UMPManager.getInstance().canRequestAds();
    }

    /** public function of UMPManager.hasConsentForPurposeOne. */
    public boolean hasConsentForPurposeOne() {
        // Unlike the two form methods, this uses the Main stored in the field.
        return UMPManager.getInstance().hasConsentForPurposeOne(main);
    }

    /** public function of UMPManager.showPrivacyOptionsForm. */
    public void showPrivacyOptionsForm() {

        // Reads Main again and returns quietly without one, because the form must be shown on
        // Main's UI thread.
        final Main main = Main.getMain();

        if (main == null) {
            return;
        }

        main.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        UMPManager.getInstance().showPrivacyOptionsForm(main);
                    }
                });
    }

    /**
     * Returns the controller's channel id, or "" when main or the controller is missing or the
     * call throws.
     */
    public String showAd(String id) {
        String channelId = "";
        try {
            channelId = main.getISDKController().showAd(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channelId;
    }
}
