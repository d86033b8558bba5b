/*
 * Stand-in for Play Games Services v2's sign-in client: authenticated when PlayGames.playerId is
 * set. Signing in with nobody signed in answers not authenticated, as when the user backs out.
 */
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.playerId != null));
    }

    public Task<AuthenticationResult> signIn() {
        Log.i("PlayGames", "signIn: " + PlayGames.playerId);
        return isAuthenticated();
    }
}
