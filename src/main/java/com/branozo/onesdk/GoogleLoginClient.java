/*
 * Wraps Google Sign-In for a host activity and passes each sign-in outcome to an
 * IUnityGoogleSignIn listener as success, id, display name, email and error text. login answers at
 * once from a cached account or starts the sign-in screen. The host must forward its activity
 * results to onActivityResult, which matches RC_SIGN_IN and turns the returned intent into the
 * same callback.
 */
package com.branozo.onesdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.branozo.Main;

import java.util.Locale;

/**
 * 谷歌登录
 */
public class GoogleLoginClient {

    /**
     * Request code that ties the sign-in screen's result back to onActivityResult, which ignores
     * other codes.
     */
    private final static int RC_SIGN_IN = 9001;

    private final IUnityGoogleSignIn signInListener;
    private final GoogleSignInClient signInClient;

    private  final Activity activity;
    /**
     * Set by each constructor call, so it refers to the most recently built client.
     */
    public static GoogleLoginClient INSTANCE;

    /**
     * @param listener 回调接口
     */
    public GoogleLoginClient(Activity activity, IUnityGoogleSignIn listener) {

        signInListener = listener;
        this.activity = activity;
        // Default sign-in plus the email request, so that account.getEmail can be filled.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();

        signInClient = GoogleSignIn.getClient(activity , gso);
        INSTANCE = this;
        // Building the client also starts the game when the host is Main.
        if (activity instanceof Main) {
            ((Main)activity).gameInit();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public void login() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        // A cached account succeeds without any UI, answered as a signed-in result is.
        if (account != null) {
            signInListener.OnSignInCallback(true, account.getId() , strValue(account.getDisplayName()), strValue(account.getEmail()), "");

        } else {

            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);

        }
    }

    public void logout() {
        // Sign-out is only logged, and the listener is not told.
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {

            @Override
            public void onComplete(Task<Void> task) {

                Log.i("GoogleLoginClient", "Logout complete.");
            }

        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed. That becomes a false callback
            // with empty fields and "Failed: " followed by the message.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            signInListener.OnSignInCallback(true, account.getId() , strValue(account.getDisplayName()), strValue(account.getEmail()), "");

        } catch (ApiException e) {
            String errorText = String.format(Locale.US, "Failed: %s", e.getMessage());
            signInListener.OnSignInCallback(false, "" , "", "", errorText);
        }
    }

    private String strValue(String value) {
        // Null and empty both become "", so the listener never receives a null name or email.
        return TextUtils.isEmpty(value) ? "": value;
    }
}
