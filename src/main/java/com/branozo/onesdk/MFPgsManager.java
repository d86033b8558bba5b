/*
 * Wraps Google Play Games sign-in and achievements for Unity, and reports results through
 * IUnityPgsListener callbacks. Init must run first: it captures the Unity activity and the
 * achievements client, and every other public method returns early or reports "not initialized"
 * until both are set. Sign-in checks go from checkPgsLogined or login to getPlayer, which passes
 * the player id to onLogined. Achievement loads go to processAchievements, which builds JSON for
 * onAchievement. A reconnect-type failure first goes through retryLoadAchievements, which retries
 * on the main looper with growing delays.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Google Play Games 集成
 * 封装GPG成就相关功能
 */
public class MFPgsManager {

    private final static String TAG = "MFPgsManager";
    private Activity activity;
    /**
     * Written only inside the sign-in callbacks of login and checkPgsLogined, so it holds the
     * outcome of the latest completed check, not of one still running.
     */
    private boolean isAuthenticated = false;

    /**
     * Stays null when Init finds no current Unity activity. unlock, increase, show and
     * getAchievementsData test it and do nothing in that case.
     */
    private AchievementsClient achievementsClient;

    //GPG成就服务关闭并且重新登录尝试最大次数
    private final int MAX_GPG_RELOGIN_COUNT = 7;
    //GPG访问错误码，需要重新登录
    private static final int CLIENT_RECONNECT_REQUIRED = 26502;
    //GPG成就界面请求码
    private static final int RC_PGS_ACHIEVEMENTS = 9003;

    /**
     * Does nothing if UnityPlayer.currentActivity is null, so activity and achievementsClient stay
     * null. It can be called again later once an activity exists.
     */
    public void Init() {
        if (UnityPlayer.currentActivity != null) {
            activity = UnityPlayer.currentActivity;
            PlayGamesSdk.initialize(activity);
            achievementsClient = PlayGames.getAchievementsClient(activity);
        }
    }

    /**
     * The listener hears the real result asynchronously. The boolean returned is the value left by
     * an earlier completed check (false before any), because the callback below has not run yet
     * when this method returns. A null listener returns false with no request made.
     */
    public boolean checkPgsLogined(final IUnityPgsListener listener){
        if(listener==null)
            return false;

        if(activity==null) {
            listener.onLogined(false, "MFPgsManager is not initialized!!!");
            return false;
        }

        PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener(task -> {
                    // getResult is only read when the task succeeded, so a failed task cannot
                    // throw here. It counts as not authenticated and takes the else branch with
                    // the exception message, or "" if there is none.
                    isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                    if (isAuthenticated) {
                        Log.d(TAG, "checkPgsLogined: " + isAuthenticated);
                        // On success the listener is not called here: getPlayer makes the single
                        // onLogined call once the player lookup finishes.
                        getPlayer(listener);
                    } else {
                        Log.w(TAG, "checkPgsLogined: " + isAuthenticated);
                        listener.onLogined(isAuthenticated, "checkPgsLogined failed:" + (task.getException() == null ? "" : task.getException().getMessage()));
                    }
                });
        return isAuthenticated;
    }

    /**
     * Starts an explicit sign-in rather than only querying the state. Success and failure follow
     * the same paths as checkPgsLogined, and a null listener makes it return without any request.
     */
    public void login(final IUnityPgsListener listener){
        if(listener==null)
            return;

        if(activity==null) {
            listener.onLogined(false, "MFPgsManager is not initialized!!!");
            return;
        }

        PlayGames.getGamesSignInClient(activity).signIn()
            .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                @Override
                public void onComplete(Task<AuthenticationResult> task) {
                    isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                    if (isAuthenticated) {
                        Log.d(TAG, "login: " + isAuthenticated);
                        getPlayer(listener);
                    } else {
                        Log.w(TAG, "login: " + isAuthenticated);
                        listener.onLogined(isAuthenticated, "login failed:" + (task.getException() == null ? "" : task.getException().getMessage()));
                    }
                }
            });
    }

    /**
     * Always reports true, since sign-in already succeeded. The second argument is the player id
     * on success, or text starting "Get player info failed:" when the lookup fails or returns no
     * player, so the caller must tell the two apart by content.
     */
    private void getPlayer(final IUnityPgsListener listener){
        PlayGames.getPlayersClient(activity).getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            Player player = task.getResult();
                            listener.onLogined(true, player.getPlayerId());
                        } else {
                            listener.onLogined(true, "Get player info failed:" + (task.getException() == null ? "" : task.getException().getMessage()));
                        }
                    }
                });
    }

    /**
     * forceReload is passed straight to the client load and kept for any retries. A null listener
     * or an uninitialized client returns silently, with no callback at all.
     */
    public void getAchievementsData(boolean forceReload, IUnityPgsListener listener) {
        if(achievementsClient==null || listener==null)
            return;

        achievementsClient.load(forceReload)
                .addOnCompleteListener(task -> {
                    // A successful task whose buffer is null is handled like a failure. With no
                    // exception, errMsg is "" and isReconnectRequired(null) is false, so the
                    // listener gets (false, "").
                    if(task.isSuccessful() && task.getResult().get()!=null) {
                        processAchievements(task.getResult().get(), listener);
                    }else{
                        String errMsg = task.getException()==null ? "" : task.getException().getMessage();
                        Log.w(TAG, "getAchievementsData: " + errMsg);
                        // Only reconnect-type ApiExceptions start the retry chain; reloginCount 0
                        // makes the first retry wait 2000 ms. Any other failure is reported at
                        // once.
                        if (isReconnectRequired(task.getException()))
                            retryLoadAchievements(forceReload, listener, 0);
                        else
                            listener.onAchievement(false, errMsg);
                    }
                });
    }

    /**
     * Each attempt n waits n*n*2000 ms before loading again on the main thread. Starting from 0, n
     * runs 1..7, so the delays are 2, 8, 18, 32, 50, 72 and 98 seconds. After the seventh attempt,
     * n < MAX_GPG_RELOGIN_COUNT is false, and the error goes to the listener.
     */
    private void retryLoadAchievements(boolean forceReload, IUnityPgsListener listener, int reloginCount){
        int n = reloginCount + 1;
        new Handler(Looper.getMainLooper()).postDelayed(() ->
            achievementsClient.load(forceReload).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult().get() != null) {
                processAchievements(task.getResult().get(), listener);
            } else {
                Log.w(TAG, "retryLoadAchievements: " + (task.getException()==null?"":task.getException().getMessage()));
                // A non-reconnect error stops the chain at any attempt, and its message, or "",
                // goes to onAchievement(false, ...).
                if (isReconnectRequired(task.getException()) && n < MAX_GPG_RELOGIN_COUNT)
                    retryLoadAchievements(forceReload, listener, n);
                else
                    listener.onAchievement(false, task.getException()==null?"":task.getException().getMessage());
            }
        }), n * n * 2000);
    }

    /**
     * Builds one JSON object keyed by achievement id, for example
     * {"ach1":{"id":"ach1","status":0,"type":1,"step":3,"total":10}}, and passes its string to
     * onAchievement(true, ...). Any exception while building reports (false, message) instead.
     */
    private void processAchievements(AchievementBuffer data, IUnityPgsListener listener) {
        try {
            JSONObject allDatas = new JSONObject();
            for (Achievement achievement : data) {
                String id = achievement.getAchievementId();
                int type = achievement.getType();
                int status = achievement.getState();
                int step = 0;
                int total = 0;
                // Steps are read only for incremental achievements. Other types report step 0 and
                // total 0, which the receiver cannot tell apart from an incremental one with no
                // progress.
                if (type == Achievement.TYPE_INCREMENTAL) {
                    step = achievement.getCurrentSteps();
                    total = achievement.getTotalSteps();
                }
                JSONObject jsData = new JSONObject();
                jsData.putOpt("id", id);
                jsData.putOpt("status", status);
                jsData.putOpt("type", type);
                jsData.putOpt("step", step);
                jsData.putOpt("total", total);
                // putOpt replaces an existing key, so if an id repeats, only the last entry for it
                // is kept.
                allDatas.putOpt(id, jsData);
            }
            listener.onAchievement(true, allDatas.toString());
        } catch (Exception e) {
            listener.onAchievement(false, e.getMessage());
        } finally {
            // In finally so the buffer is released on both the success and the exception path. It
            // is not used after this method.
            data.release();
        }
    }

    /**
     * True only for an ApiException whose status code is CLIENT_RECONNECT_REQUIRED or 22. Null or
     * any other exception type gives false.
     */
    private boolean isReconnectRequired(Exception e){
        if(e instanceof ApiException){
            int code = ((ApiException)e).getStatusCode();
            Log.d(TAG, "ApiException status code: " + code);
            return code == CLIENT_RECONNECT_REQUIRED || code == 22;
        }
        return false;
    }

    /**
     * Sends the unlock without waiting; no result or error reaches the caller.
     */
    public void unlock(String id){
        if(achievementsClient == null)
            return;
        achievementsClient.unlock(id);
    }

    /**
     * Adds step to an incremental achievement without waiting for completion, in the same way as
     * unlock.
     */
    public void increase(String id, int step){
        if(achievementsClient == null)
            return;
        achievementsClient.increment(id, step);
    }

    /**
     * The achievements screen is started with request code RC_PGS_ACHIEVEMENTS. Failures are only
     * logged.
     */
    public void show(){
        if(achievementsClient == null)
            return;

        // Starts the screen from the activity captured in Init, not the current Unity activity at
        // the time of the call.
        achievementsClient.getAchievementsIntent()
                .addOnSuccessListener(intent -> activity.startActivityForResult(intent, RC_PGS_ACHIEVEMENTS))
                .addOnFailureListener(e -> {
                    Log.w(TAG, "showAchievements failed: " + e.getMessage());
                });
    }
}
