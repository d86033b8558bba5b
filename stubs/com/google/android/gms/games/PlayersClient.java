/* Stand-in for Play Games Services v2's PlayersClient: the player is PlayGames.playerId. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    /** Play services' status code for a call that needs a signed-in player. */
    private static final int SIGN_IN_REQUIRED = 4;

    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        String id = PlayGames.playerId;
        return id == null
                ? Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "Sign-in required"))
                : Tasks.forResult(new Player(id));
    }
}
