/*
 * Stand-in for Play Games Services v2's client factory. It also holds what the Play Games server
 * would: playerId, the signed-in player (null = nobody signed in); achievements, the game's
 * achievement list for that player (empty by default); achievementStatus, the status code that
 * achievement loads answer with (0 = the service answers; otherwise a load fails with an
 * ApiException of that code, e.g. 26502 for a disconnected service).
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

public final class PlayGames {
    public static String playerId;
    public static final List<Achievement> achievements = new ArrayList<>();
    public static int achievementStatus;

    private PlayGames() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
