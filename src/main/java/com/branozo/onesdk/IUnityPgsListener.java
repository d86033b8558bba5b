package com.branozo.onesdk;

/**
 * Play Games results for the game: the player id or a failure message, and the achievements as
 * JSON or an error message.
 */
public interface IUnityPgsListener {
    void onLogined(boolean isSuccess, String msg);

    void onAchievement(boolean isSuccess, String data);
}
