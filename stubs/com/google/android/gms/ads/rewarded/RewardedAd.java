/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ad (Google's SDK is not served). Loading a
 * unit id gives an ad, an empty id fails. Showing starts the ad screen (AdActivity): when it comes
 * up the ad reports shown, impression, paid value and reward; a tap reports a click and closing
 * it reports dismissed. An ad shows once, and only on a live activity. Load answers are posted to
 * the main thread.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    /** What the ad server gives with each ad (null = none); read when a load is answered. */
    public static RewardItem reward;
    public static AdValue paidValue;

    private final ResponseInfo responseInfo;
    private final RewardItem adReward;
    private final AdValue adValue;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        responseInfo = new ResponseInfo(adUnitId, RewardedAd.class.getName());
        adReward = reward;
        adValue = paidValue;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("Invalid request: no ad unit id."));
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback cb = fullScreenContentCallback != null
                ? fullScreenContentCallback : new FullScreenContentCallback() { };
        if (shown || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            AdError error = new AdError(shown ? "The ad has already been shown."
                    : "No live activity to show the ad on.");
            new Handler(Looper.getMainLooper()).post(() -> cb.onAdFailedToShowFullScreenContent(error));
            return;
        }
        shown = true;
        AdActivity.start(activity, new AdActivity.Presentation() {
            @Override
            public void shown() {
                cb.onAdShowedFullScreenContent();
                cb.onAdImpression();
                if (adValue != null && onPaidEventListener != null) {
                    onPaidEventListener.onPaidEvent(adValue);
                }
                if (adReward != null && rewardListener != null) {
                    rewardListener.onUserEarnedReward(adReward);
                }
            }

            @Override
            public void clicked() {
                cb.onAdClicked();
            }

            @Override
            public void closed() {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
