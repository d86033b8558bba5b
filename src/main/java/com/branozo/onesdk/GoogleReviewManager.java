/*
 * Asks Google Play for an in-app review from the current Unity activity. launchReviewFLow requests
 * a ReviewInfo, and only when that request succeeds does _launchReviewFLow show the review flow
 * with it. The two steps share the manager and reviewInfo fields, so the second must run after the
 * first has stored them.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

public class GoogleReviewManager {
    ReviewInfo reviewInfo;
    ReviewManager manager;

    // 静态成员变量
    private static volatile GoogleReviewManager INSTANCE = null;
    /**
     * Double-checked locking on a volatile field lets later calls skip the lock once the instance
     * exists.
     */
    public static GoogleReviewManager getInstance() {
        if (INSTANCE == null) { //第一次判断，如果已有实例，则不需要加锁，直接返回
            synchronized (GoogleReviewManager.class){ //给类对象加锁，保证多线程环境下，只有一个线程能创建对象
                if(INSTANCE == null){ //第二次判断
                    INSTANCE = new GoogleReviewManager();
                }
            }
        }
        return INSTANCE;
    }

    private static Activity getActivity(){
        return UnityPlayer.currentActivity;
    }

    public GoogleReviewManager() {
    }

    public void create() {
    }

    public void launchReviewFLow() {
        Activity activity = getActivity();
        manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> reTask = manager.requestReviewFlow();
        reTask.addOnCompleteListener(request -> {
            if (request.isSuccessful()){
                reviewInfo = request.getResult();
                _launchReviewFLow();
            }
            else{
                // A failed request is only logged, and no review is shown.
                Log.e(getClass().getSimpleName(),"e:" + request.getException().getMessage());
            }
        });

    }

    private void _launchReviewFLow(){
        Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
        flow.addOnCompleteListener((flowResult) -> {
            flowResult.getResult();
        });
    }

}
