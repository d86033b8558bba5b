/*
 * Stand-in for Play services' Google Sign-In entry point. Plain state: the device's Google
 * account that the sign-in screen offers (deviceAccount, null = none) and the account last
 * signed in (lastSignedInAccount, null = nobody). The sign-in screen is played by whoever starts
 * it: it returns the Intent from GoogleSignInClient.getSignInIntent as its result.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The status code of a sign-in the user backed out of. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInAccount deviceAccount;
    public static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /** The task is complete on return; an Intent without an account is a cancel. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : GoogleSignInAccount.from(data);
        if (account == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        lastSignedInAccount = account;
        return Tasks.forResult(account);
    }
}
