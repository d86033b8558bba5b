/*
 * Loads and shows one rewarded ad at a time with the Google Mobile Ads library and reports each
 * stage to the IUnityAds listener. The _rewardedAd field holds the shared state. loadAd fills it
 * on success and does nothing while it is set. isAdReady and getLoadedNetwork read it. The
 * callbacks set in showAd clear it on dismissal or on a show failure, which lets the next load
 * start. Loading and showing run on the activity's UI thread.
 */
package com.branozo;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobClientSDK extends AdClientSDK {
    private final String TAG = "AdMobClientSDK";

    private final IUnityAds _listener;
    private final Activity _activity;

    private RewardedAd _rewardedAd = null;

    public AdMobClientSDK(Activity activity, IUnityAds listener) {
        _activity = activity;
        _listener = listener;
    }

    private static AdMobClientSDK instance;
    public static AdMobClientSDK getInstance(Activity activity, IUnityAds listener) {
        // Not synchronized; the first caller's activity and listener are kept for every later
        // call.
        if (instance == null) {
            instance = new AdMobClientSDK(activity, listener);
        }

        return instance;
    }

    @Override
    public void init(String key) {
        Log.d(TAG, "init");
        MobileAds.initialize(_activity, initializationStatus -> {
            _listener.OnAdInited();
        });
    }

    @Override
    public void loadAd(String key) {
        Log.d(TAG, "loadAd");
        // While an ad is held, a new load request is ignored, so a loaded ad is never replaced
        // before it is shown.
        if (_rewardedAd != null) {
            return;
        }

        // RewardedAd.load is posted to the UI thread, so loadAd returns before any result, which
        // arrives later through OnAdLoaded.
        _activity.runOnUiThread(() -> {
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(_activity, key, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    _rewardedAd = ad;
                    _listener.OnAdLoaded(true, ad.getResponseInfo().toString());
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.getMessage());
                    // _rewardedAd stays null on failure, so the next loadAd tries again.
                    _listener.OnAdLoaded(false, loadAdError.getMessage());
                }
            });
        });
    }

    @Override
    public String getLoadedNetwork() {
        // Returns an empty string when nothing is loaded or the ad has no response info.
        if (_rewardedAd == null || _rewardedAd.getResponseInfo() == null) {
            return "";
        }

        return _rewardedAd.getResponseInfo().getMediationAdapterClassName();
    }

    @Override
    public boolean isAdReady() {
        Log.d(TAG, "isAdReady");
        return _rewardedAd != null;
    }

    @Override
    public String showAd() {
        // Showing without a loaded ad reports a failure with a fixed message and returns an empty
        // network name.
        if (_rewardedAd == null) {
            _listener.OnAdShowFailed("[Chocolate]Ad is not ready.");
            return "";
        }

        // The callbacks below clear the field, so the ad being shown is read from this local.
        final RewardedAd rewardedAd = _rewardedAd;
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Clearing the field on failure, as on dismissal, lets loadAd fetch a fresh ad.
                _rewardedAd = null;
                Log.w(TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                _listener.OnAdShowFailed(adError.getMessage());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "onAdShowedFullScreenContent");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                _rewardedAd = null;
                Log.d(TAG, "Ad was dismissed.");
                _listener.OnAdClosed();
            }

            // OnAdShowed is reported on the impression, not in onAdShowedFullScreenContent above.
            @Override
            public void onAdImpression() {
                Log.d(TAG, "Ad was onAdImpression.");
                _listener.OnAdShowed();
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "Ad was onAdClicked.");
                _listener.OnAdClicked();
            }
        });

        _activity.runOnUiThread(() -> {
            rewardedAd.setOnPaidEventListener(adValue -> {
                // Paid values arrive in micros. For example, 25000 micros becomes 0.025 in the
                // ad's currency.
                double value = adValue.getValueMicros() / (double)1000000;
                _listener.OnAdEarned(adValue.getCurrencyCode(), value, adValue.getPrecisionType(), rewardedAd.getResponseInfo().getMediationAdapterClassName());
            });

            rewardedAd.show(_activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    _listener.OnAdRewarded(rewardItem.getType(), rewardItem.getAmount());
                }
            });
        });

        // Returns the mediation adapter name at once, while the show call is still queued on the
        // UI thread.
        return rewardedAd.getResponseInfo().getMediationAdapterClassName();
    }
}
