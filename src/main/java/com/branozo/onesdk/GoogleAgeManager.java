/*
 * Fetches the user's age signals from Google Play, either live or from a fake manager loaded with
 * canned results. It reports each outcome to a Unity-side callback as a success flag, a lower age
 * bound and a JSON string. getAgeData chooses the path by mode. Both paths store the caller in the
 * shared ageCallback field and attach the same listeners, so every outcome goes through the same
 * reporting code. initFakeResult must run before any positive mode, because fakeResults is built
 * there.
 */
package com.branozo.onesdk;

import android.util.Log;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAgeManager {

    /**
     * Created lazily on the first getInstance call, and the constructor reads the Unity context
     * only at that moment.
     */
    private static GoogleAgeManager _instance;

    private final String TAG = "AgeManager";

    private final boolean IS_TEST_MODE = false;

    private FakeAgeSignalsManager fakeAgeSignalsManager;
    private List<AgeSignalsResult> fakeResults;
    private AgeSignalsManager ageSignalsManager;
    /**
     * Callback of the most recent request. Listeners read it when a task finishes, so a newer
     * request replaces the target of any request still pending.
     */
    private IUnityAgeData ageCallback;
    public static GoogleAgeManager getInstance() {
        if (_instance == null) {
            _instance = new GoogleAgeManager();
        }
        return _instance;
    }

    /**
     * If no Unity context exists when the singleton is first built, ageSignalsManager stays null
     * and every live request answers -1, -1, "init error.".
     */
    private GoogleAgeManager() {
        // 验证年龄
        if (UnityPlayer.currentContext != null) {
            ageSignalsManager = AgeSignalsManagerFactory.create(UnityPlayer.currentContext);
        }
    }

    /**
     * Starts with two shared entries (status 4, then a null status). Channel "br", case ignored,
     * adds four declared-age ranges, and any other channel adds six verified and supervised cases,
     * giving 6 or 8 entries.
     */
    public void initFakeResult(String channel) {
        Log.i(TAG, "initFakeResult:" + channel);
        fakeAgeSignalsManager = new FakeAgeSignalsManager();

        AgeSignalsResult result1 = AgeSignalsResult.builder()
                .setUserStatus(4)
                .build();

        AgeSignalsResult result2 = AgeSignalsResult.builder()
                .setUserStatus(null)
                .build();
        fakeResults = new ArrayList<>(Arrays.asList(result1, result2));

        if ("br".equalsIgnoreCase(channel)) {
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(5)
                    .setAgeLower(0).setAgeUpper(12).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(5)
                    .setAgeLower(13).setAgeUpper(15).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(5)
                    .setAgeLower(16).setAgeUpper(17).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(5)
                    .setAgeLower(18).setAgeUpper(null).build());
        } else {
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(0)
                    .setAgeLower(18).setAgeUpper(null).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(0)
                    .setAgeLower(13).setAgeUpper(15).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(1)
                    .setAgeLower(0).setAgeUpper(12)
                    .setInstallId("fake_install_id1")
                    .setMostRecentApprovalDate(new Date()).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(1)
                    .setAgeLower(13).setAgeUpper(15)
                    .setInstallId("fake_install_id2")
                    .setMostRecentApprovalDate(null).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(2)
                    .setAgeLower(13).setAgeUpper(15)
                    .setInstallId("fake_install_id3")
                    .setMostRecentApprovalDate(null).build());
            fakeResults.add(AgeSignalsResult.builder().setUserStatus(3)
                    .setAgeLower(13).setAgeUpper(15)
                    .setInstallId("fake_install_id4")
                    .setMostRecentApprovalDate(new Date()).build());
        }
    }

    /**
     * A mode of zero or less queries Play. A positive mode picks a canned result by mode modulo
     * the list size: with the eight non-br entries, mode 3 selects index 3 (status 0, ages 13 to
     * 15) and mode 8 wraps to index 0 (status 4).
     */
    public void getAgeData(IUnityAgeData callback, int mode){
        if (mode <= 0) {
            getLiveAgeData(callback);
        } else {
            int index = mode % fakeResults.size();
            getFakeAgeData(callback, fakeResults.get(index));
        }
    }

    private void getLiveAgeData(IUnityAgeData callback) {
        if (ageSignalsManager == null) {
            // The callback is null-checked here, so callers may pass null.
            if (null != callback) callback.onAgeData(-1,-1,"init error.");
            return;
        }
        ageCallback = callback;

        ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(onFailureListener)
            .addOnCanceledListener(onCanceledListener)
            .addOnCompleteListener(onCompleteListener);
    }

    private void getFakeAgeData(IUnityAgeData callback, AgeSignalsResult result) {
        ageCallback = callback;
        // The chosen entry is set as the next result just before the check that returns it.
        fakeAgeSignalsManager.setNextAgeSignalsResult(result);
        fakeAgeSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(onFailureListener)
            .addOnCompleteListener(onCompleteListener)
            .addOnCanceledListener(onCanceledListener);
    }

    /**
     * Reports success 1 when a user status is present and 0 when it is null. The separate age
     * argument is the lower bound, or -2 when there is none.
     */
    private OnSuccessListener<AgeSignalsResult> onSuccessListener = result -> {
        JSONObject data = new JSONObject();
        int success = 1; // 1 成功   0 失败
        if (result.userStatus() == null) {
            success = 0;
            Log.d(TAG, "用户不在适用管辖区和地区内。或者用户不与应用分享自己的年龄。");
        }

        int ageLower = -1;
        try {
            ageLower = result.ageLower() != null ? result.ageLower() : -2;
            // putOpt skips null values, so an absent bound, install id or approval date is left
            // out of the JSON rather than written as null.
            data.putOpt("ageLower",  result.ageLower());
            data.putOpt("ageUpper",  result.ageUpper());
            // A missing status is written as -1, and its name as IS_NULL.
            data.putOpt("userStatus", result.userStatus() != null ? result.userStatus() : -1);
            data.putOpt("statusName", getStatusName(result.userStatus()));
            data.putOpt("installId", result.installId());
            data.putOpt("mostRecentApprovalDate", result.mostRecentApprovalDate());

            if (ageCallback != null) {
                ageCallback.onAgeData(success,ageLower, data.toString());
            }

        } catch (JSONException e) {
            // On a JSON error the message text takes the place of the JSON, and the flags already
            // computed are kept.
            if (ageCallback != null) {
                ageCallback.onAgeData(success,ageLower, e.getMessage());
            }
        }
    };

    /**
     * A failure reports -1 for both numbers, with the exception message.
     */
    private OnFailureListener onFailureListener = e -> {
        Log.w(TAG, "checkAgeSignals failed");
        if (null != ageCallback) {
            ageCallback.onAgeData(-1, -1,e.getMessage());
        }
    };

    /**
     * Only logs. The reporting is done by the success, failure and cancel listeners.
     */
    private OnCompleteListener<AgeSignalsResult> onCompleteListener = task -> {

        Log.w(TAG, "checkAgeSignals complete.");
    };
    private OnCanceledListener onCanceledListener = () -> {
        Log.w(TAG, "checkAgeSignals onCanceled.");
        // Cancellation reports -1, -1 and the text "canceled".
        ageCallback.onAgeData(-1,-1,"canceled");
    };

    /**
     * 将用户状态码转换为状态名称
     * @param status 用户状态码，可为 null
     * @return 状态名称
     */
    private String getStatusName(Integer status) {
        if (status == null) return "IS_NULL";
        String statusName;
        // Codes 0 to 5 map to fixed names, and any other code gives NO_DEFINITION.
        switch (status) {
            case 0:
                statusName = "VERIFIED";
                break;
            case 1:
                statusName = "SUPERVISED";
                break;
            case 2:
                statusName = "SUPERVISED_APPROVAL_PENDING";
                break;
            case 3:
                statusName = "SUPERVISED_APPROVAL_DENIED";
                break;
            case 5:
                statusName = "DECLARED";
                break;
            case 4:
                statusName = "UNKNOWN";
                break;
            default:
                statusName = "NO_DEFINITION";
                break;
        }

        return statusName;
    }
}
