package com.branozo.onesdk;

/**
 * Sign-in result for the game: on success the account's id, name and email; on failure empty
 * strings and the reason in the last argument.
 */
public interface IUnityGoogleSignIn {
    void OnSignInCallback(boolean isSuccess, String id, String displayName, String email, String msg);
}
