package com.branozo;

/**
 * Rewarded-ad callbacks. The game hands one to AdMobClient; CommonMessageService hands one to the
 * ad client and passes each callback on through ISDKState.
 */
public interface IUnityAds {
    void OnAdInited();

    void OnAdLoaded(boolean isSuccess, String message);

    void OnAdClicked();

    void OnAdRewarded(String rewardType, int rewardAmount);

    void OnAdShowed();

    void OnAdShowFailed(String message);

    void OnAdClosed();

    void OnAdEarned(String currencyCode, double value, int precisionType, String responseInfo);
}
