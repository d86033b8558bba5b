/*
 * Stand-in for Play services' GoogleSignInClient: the sign-in screen's Intent carries the
 * device's account (GoogleSignIn.deviceAccount), its email only when the options ask for it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setPackage("com.google.android.gms");
        GoogleSignInAccount account = GoogleSignIn.deviceAccount;
        if (account != null) {
            account.putInto(intent, options.email);
        }
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        Log.i("GoogleSignIn", "signed out");
        return Tasks.forResult(null);
    }
}
