package com.branozo;

/** Ad results that CommonMessageService hands back to the game's AdMobClient. */
interface ISDKState {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void OnAdInited();
    void OnAdLoaded(boolean isSuccess, String message);
    void OnAdClicked();
    void OnAdRewarded(String rewardType, int rewardAmount);
    void OnAdShowed();
    void OnAdShowFailed(String message);
    void OnAdClosed();
    void OnAdEarned(String currencyCode, double value, int precisionType, String responseInfo);
    void OnAdTimeOut();
}
