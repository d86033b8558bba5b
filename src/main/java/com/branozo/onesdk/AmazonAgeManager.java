/*
 * Reads the user's age data from an app store content provider and passes a verification flag, an
 * age and a message to an IUnityAgeData listener. getAgeData runs queryUserDataInternal on a
 * background thread. It then blocks the caller for up to 5 seconds waiting for the result, and
 * shares a CancellationSignal with the query so that a timeout or error can stop it. Each row is
 * copied into a UserData snapshot, whose JSON form becomes the message on success. Every path in
 * getAgeData ends in executeCallback, with -1 values when there is no usable result.
 */
package com.branozo.onesdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AmazonAgeManager {
    private static AmazonAgeManager _instance;

    public static final String AUTHORITY = "amzn_appstore";
    private static final String PATH = "/getUserAgeData";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + PATH);

    public static AmazonAgeManager getInstance() {
        if (_instance == null) {
            _instance = new AmazonAgeManager();
        }
        return _instance;
    }

    /**
     * Query user age data and notify listener of consumer status.
     *
     * @param listener implementation of {@link IUnityAgeData}
     * @param testOption when greater than 0, the test appstore provider is queried with this option
     */
    public void getAgeData(IUnityAgeData listener, int testOption) {
        // The query needs UnityPlayer.currentContext for its ContentResolver. Without it the
        // listener gets -1, -1 and no query runs.
        if (UnityPlayer.currentContext == null) {
            executeCallback(listener, -1, -1, "UnityPlayer.currentContext is null.");
            return;
        }

        // The same signal is handed to the provider query, so cancel() in the catch block can
        // abort a query that is still running.
        final var cancellationSignal = new CancellationSignal();
        // CompletableFuture exists only from API 24 (N). Older devices get an error callback
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFuture<UserData> future = CompletableFuture.supplyAsync(() ->
                    queryUserDataInternal(UnityPlayer.currentContext, cancellationSignal, testOption)
            );
            try {
                // Blocks the calling thread. A timeout, or the RuntimeException thrown inside the
                // query (wrapped by the future), ends up in the catch block below.
                var userData = future.get(5, TimeUnit.SECONDS);
                var responseStatus = userData.responseStatus;
                var userStatus = userData.userStatus;

                if (ResponseStatus.SUCCESS.equals(responseStatus)) {
                    // Any non-empty status counts as verified, UNKNOWN included. UNKNOWN gives
                    // isVerified 1 with age -1, and a missing status gives 0 with age -1.
                    var isVerified = !TextUtils.isEmpty(userStatus);
                    var age = -1;
                    if (UserStatus.VERIFIED.equals(userStatus)) {
                        age = userData.ageLower;
                    } else if (UserStatus.UNKNOWN.equals(userStatus)) {
                        age = -1;
                    } else if (UserStatus.SUPERVISED.equals(userStatus) || UserStatus.CONSENT_NOT_GRANTED.equals(userStatus)) {
                        age = userData.ageLower;
                    }

                    executeCallback(listener, isVerified ? 1 : 0, age, userData.toString());
                } else {
                    // On a non-SUCCESS response, the raw response status string, such as
                    // APP_NOT_OWNED, is passed as the message.
                    executeCallback(listener, -1, -1, responseStatus);
                }
            } catch (Exception e) {
                cancellationSignal.cancel();
                executeCallback(listener, -1, -1, e.getMessage());
            }
        } else {
            executeCallback(listener, -1, -1, "Android version is too low.");
        }
    }

    private void executeCallback(IUnityAgeData listener, int isVerified, int age, String msg) {
        if (listener != null) {
            listener.onAgeData(isVerified, age, msg);
        }
    }

    private UserData queryUserDataInternal(Context context, CancellationSignal cancelSignal, int testOption) {
        var queryUri = CONTENT_URI;
        if (testOption > 0) {
            queryUri = Uri.parse("content://amzn_test_appstore" + PATH + "?testOption=" + testOption);
        }
        try (Cursor cursor = context.getContentResolver().query(
                queryUri, null, null, null, null, cancelSignal)) {
            // The age columns are looked up without OrThrow and read through isNull, so a null
            // value becomes a null Integer instead of 0.
            var ageLowerIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_AGE_LOWER);
            var ageUpperIndex = cursor.getColumnIndex(UserAgeDataResponse.COLUMN_AGE_UPPER);

            return Optional.ofNullable(cursor).filter(Cursor::moveToFirst).map(crs ->
                    new UserData(
                            crs.getString(crs.getColumnIndexOrThrow(UserAgeDataResponse.COLUMN_RESPONSE_STATUS)),
                            crs.getString(crs.getColumnIndexOrThrow(UserAgeDataResponse.COLUMN_USER_STATUS)),
                            crs.isNull(ageLowerIndex) ? null : crs.getInt(ageLowerIndex),
                            crs.isNull(ageUpperIndex) ? null : crs.getInt(ageUpperIndex),
                            crs.getString(crs.getColumnIndexOrThrow(UserAgeDataResponse.COLUMN_USER_ID)),
                            crs.getString(crs.getColumnIndexOrThrow(UserAgeDataResponse.COLUMN_MOST_RECENT_APPROVAL_DATE))
                    )
            ).orElseThrow(() -> new RuntimeException("No user data available"));

        } catch (Exception e) {
            throw new RuntimeException("Query failed", e);
        }
    }

    /**
     * Column names expected in the provider's cursor. They also serve as the JSON keys in
     * UserData.toString.
     */
    public final class UserAgeDataResponse {
        public static final String COLUMN_RESPONSE_STATUS = "responseStatus";
        public static final String COLUMN_USER_STATUS = "userStatus";
        public static final String COLUMN_AGE_LOWER = "ageLower";
        public static final String COLUMN_AGE_UPPER = "ageUpper";
        public static final String COLUMN_USER_ID = "userId";
        public static final String COLUMN_MOST_RECENT_APPROVAL_DATE = "mostRecentApprovalDate";
    }

    /**
     * Response status strings from the provider. getAgeData compares only against SUCCESS.
     */
    final class ResponseStatus {
        public static final String SUCCESS = "SUCCESS";
        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
        public static final String INTERNAL_TRANSIENT_ERROR = "INTERNAL_TRANSIENT_ERROR";
        public static final String APP_NOT_OWNED = "APP_NOT_OWNED";
        public static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
    }

    /**
     * User status strings that getAgeData uses to decide whether to report an age.
     */
    final class UserStatus {
        public static final String VERIFIED = "VERIFIED";
        public static final String SUPERVISED = "SUPERVISED";
        public static final String CONSENT_NOT_GRANTED = "CONSENT_NOT_GRANTED";
        public static final String UNKNOWN = "UNKNOWN";
    }

    /**
     * An immutable copy of the first cursor row. toString turns it into the message given to the
     * listener on success.
     */
    private class UserData {
        private final String responseStatus;
        private final String userStatus;
        private final Integer ageLower;
        private final Integer ageUpper;
        private final String userId;
        private final String mostRecentApprovalDate;

        public UserData(String responseStatus, String userStatus, Integer ageLower, Integer ageUpper, String userId, String mostRecentApprovalDate) {
            this.responseStatus = responseStatus;
            this.userStatus = userStatus;
            this.ageLower = ageLower;
            this.ageUpper = ageUpper;
            this.userId = userId;
            this.mostRecentApprovalDate = mostRecentApprovalDate;
        }

        @Override
        public String toString() {
            try {
                var json = new JSONObject();
                // putOpt skips null values, so absent fields are left out of the JSON instead of
                // showing as null.
                json.putOpt(UserAgeDataResponse.COLUMN_RESPONSE_STATUS, responseStatus);
                json.putOpt(UserAgeDataResponse.COLUMN_USER_STATUS, userStatus);
                json.putOpt(UserAgeDataResponse.COLUMN_AGE_LOWER, ageLower);
                json.putOpt(UserAgeDataResponse.COLUMN_AGE_UPPER, ageUpper);
                json.putOpt(UserAgeDataResponse.COLUMN_USER_ID, userId);
                json.putOpt(UserAgeDataResponse.COLUMN_MOST_RECENT_APPROVAL_DATE, mostRecentApprovalDate);
                return json.toString();
            } catch (Exception e) {
                // A hand-built fallback used only if building the JSON throws. Locale.US keeps the
                // digits in %d locale-independent.
                return String.format(Locale.US
                        , "{\"responseStatus\":%s, \"userStatus\":%s, \"ageLower\":%d, \"ageUpper\":%d, \"userId\": %s, \"mostRecentApprovalDate\":%s}"
                        , this.responseStatus
                        , this.userStatus
                        , this.ageLower
                        , this.ageUpper
                        , this.userId
                        , this.mostRecentApprovalDate
                );
            }
        }
    }
}
