/*
 * Reports game-launch analytics. A lazily created singleton keeps a device ID stored in shared
 * preferences and a per-instance session ID, and logMainCreateTime posts one "project" event
 * through OkhttpUtil. logWithInfo adds common app and device fields to the event; when a post
 * fails it reposts the same map up to three times with growing delays, then reports the error to
 * Firebase Analytics. onWindowFocusChanged sums unfocused time so that getTotalTime gives focused
 * time since logMainCreateTime. UnityPlayer.currentActivity must be non-null when the first
 * instance is built.
 */
package com.branozo.onesdk.bi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.branozo.onesdk.Platform;
import com.branozo.onesdk.utils.SharedPreferencesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BIManager {
    private static final String TAG = "BIManager";
    //测试模式
    private final boolean IS_TEST_MODE = false;
    /**
     * IS_TEST_MODE picks the endpoint, token and env together, so all three always come from the
     * same environment.
     */
    private final String mStrUrl = IS_TEST_MODE ? "https://analytics-test.example/dotJSON" : "https://analytics.example/dotJSON";
    //加密token
    private final String gameToken = IS_TEST_MODE ? "TEST_GAME_TOKEN_PLACEHOLDER" : "GAME_TOKEN_PLACEHOLDER";
    //测试和正式环境标识，测试环境为0, 预发布和正式环境为1
    private final String env = IS_TEST_MODE ? "0" : "1";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile BIManager INSTANCE;
    private long mainCreateTime; // 主界面创建时间
    /**
     * Total milliseconds spent unfocused, summed across focus losses and subtracted in
     * getTotalTime.
     */
    private long mainStopTime; // 主界面离开焦点时间
    /**
     * Timestamp of the latest focus loss; it stays 0 until the first loss, so an initial focus
     * gain adds nothing.
     */
    private long mainStopTimeMillis; // 主界面离开焦点时间 毫秒
    private long retryCount; // 失败重试次数
    private String sUuid;
    /**
     * Device ID that survives restarts, unlike sUuid, which is new for each BIManager instance.
     */
    private String uuid;

    public BIManager() {
        sUuid = UUID.randomUUID().toString();
        uuid = SharedPreferencesUtil.getInstance(UnityPlayer.currentActivity).getJavaCreateUuid();
        // getJavaCreateUuid returns an empty string when nothing is stored, so the first run
        // generates and saves an ID and later runs reuse it.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferencesUtil.getInstance(UnityPlayer.currentActivity).putJavaCreateUuid(uuid);
        }
        // OkhttpUtil.post needs the shared client, so the client is built here before any event is
        // sent.
        OkhttpUtil.init();
    }

    public static BIManager getInstance() {
        if (INSTANCE == null) {
            synchronized (BIManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BIManager();
                }
            }
        }
        return INSTANCE;
    }

    /*event	:   	记录类型	string	必填
    scene	:	设计的页面名称	string	必填
    action	:   	具体参数	json	必填*/
    private void logWithInfo(final HashMap<String, String> map) {
        // Sends {"data":[event], "token", "c_time"}, where event holds the common fields followed
        // by the map entries. A map key equal to a common key, such as env, replaces that key's
        // value. Both times are whole seconds, e.g. 12345 ms becomes 12.
        JSONObject obj = new JSONObject();
        JSONObject objTotal = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            obj.put("token", gameToken);         //游戏appid
            obj.put("env", env);                 //测试和正式环境标识，测试环境为0, 预发布和正式环境为1
            obj.put("cs_time", 0);
            obj.put("client_time", System.currentTimeMillis() / 1000);   //数据产生时间
            obj.put("app_version", Platform.getVersionName());  //游戏版本
            obj.put("country", Platform.getCountry());    //国籍
            obj.put("os_name", "Android");    //系统名称
            obj.put("channelid", Platform.GetChannel());
            //添加分项数据
            for (Map.Entry<String, String> entry : map.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            array.put(obj);
            objTotal.put("data", array);
            objTotal.put("token", gameToken);
            objTotal.put("c_time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //request post
        Log.d(TAG, String.valueOf(objTotal));
        OkhttpUtil.post(mStrUrl, String.valueOf(objTotal), new OkhttpUtil.OkHttpCallBack() {
            @Override
            public void onSuccess(Call call, String httpResult) {
                Log.d(TAG, "onSuccess:" + httpResult);
            }

            // Receives both transport errors and non-2xx responses, since OkHttpCallBack turns the
            // latter into an IOException.
            @Override
            public void onFailure(Call call, IOException e) {
                String errLog = "onFailure:" + call.toString() + "//" + e.toString();
                Log.w(TAG, errLog);
                //重试3次
                if (retryCount < 3) {
                    // The delay grows with the count: 2000, 4000, then 6000 ms for the three
                    // retries. Once retryCount has reached 3, the next failure goes to Firebase
                    // instead.
                    retryCount++;
                    Log.d(TAG, "retryCount:" + retryCount);
                    // 间隔重试
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds the whole payload, so client_time and c_time reflect the
                            // retry rather than the first attempt; the main-looper Handler runs
                            // this after the delay.
                            logWithInfo(map);
                        }
                    }, retryCount * 2000);
                } else {
                    // firebase上报出错信息
                    logBiEvent(BIDefine.ENTER.getBiString(),errLog);
                }
            }
        });
    }

    /**
     * 主界面onCreate方法里调用
     */
    public void logMainCreateTime() {
        Log.d(TAG, "uuid:" + uuid);
        // Base timestamp for getTotalTime; call this before reading the total.
        mainCreateTime = System.currentTimeMillis();
        HashMap<String, String> map = new HashMap<>();
        map.put("event", "project");
        map.put("scene", BIDefine.ENTER.getBiString());
        JSONObject obj = new JSONObject();
        try {
            obj.put("stage", "java"); //游戏启动阶段
            obj.put("dur", 0); //耗时 毫秒
            obj.put("did", uuid); //设备ID
            obj.put("sid", sUuid); //会话ID
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // action is the nested object serialized to text, so it is sent as a JSON string value
        // rather than as an object.
        map.put("action", String.valueOf(obj));
        // Each event starts with its three retries.
        retryCount = 0;
        logWithInfo(map);
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged:" + hasFocus);
        // A gain adds the time since the last loss; a loss only records when it happened.
        if (hasFocus) {
            if (mainStopTimeMillis == 0)
                return;
            // 去掉界面离开焦点的时间
            mainStopTime += System.currentTimeMillis() - mainStopTimeMillis;
        } else {
            //记录失去焦点的时间
            mainStopTimeMillis = System.currentTimeMillis();
        }
        Log.d(TAG, "onWindowFocusChanged:mainStopTime:" + mainStopTime);
    }

    public String getUuid() {
        return uuid;
    }

    public String getSUuid() {
        return sUuid;
    }

    /**
     * Wall time since logMainCreateTime minus unfocused time, e.g. created at 10000, now 70000 and
     * unfocused 15000 gives 45000 ms.
     */
    public long getTotalTime() {
        return System.currentTimeMillis() - mainCreateTime - mainStopTime;
    }

    /**
     * Logs a Firebase "java_bi_event" with the stage and message as string parameters; it is used
     * once retries are used up.
     */
    private void logBiEvent(String key, String value) {
        Bundle params = new Bundle();
        params.putString("stage", key);
        params.putString("message", value);
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).logEvent("java_bi_event", params);
    }
}
