package com.branozo.onesdk;

/**
 * Age data for the game: a success flag (1 yes, 0 no, -1 failed), the lower age bound and the
 * details as JSON or a reason.
 */
public interface IUnityAgeData {
    void onAgeData(int isSuccess, int ageLower, String data);
}
