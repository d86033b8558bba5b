package com.branozo.onesdk;

/**
 * Install referrer for the game: the connection's response code and the referrer, "" when none.
 */
public interface IUnityInstallReferrer {
    void onReceive(int code, String referrer);
}
