/*
 * Stand-in for Play Games Services v2's AchievementsClient, over the list in
 * PlayGames.achievements. A load answers a snapshot of the list, or fails with
 * PlayGames.achievementStatus when that is not 0. Unknown ids are logged and ignored.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AchievementsClient {
    private static final String TAG = "PlayGames";

    AchievementsClient() {
    }

    /** The list is always read fresh, so forceReload changes nothing. */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        int status = PlayGames.achievementStatus;
        if (status != 0) {
            return Tasks.forException(new ApiException(status, "Achievements could not be loaded"));
        }
        return Tasks.forResult(new AnnotatedData<>(
                new AchievementBuffer(new ArrayList<>(PlayGames.achievements))));
    }

    public void unlock(String id) {
        int i = indexOf(id);
        if (i >= 0) {
            Achievement a = PlayGames.achievements.get(i);
            PlayGames.achievements.set(i, new Achievement(id, a.getType(), Achievement.STATE_UNLOCKED,
                    a.getCurrentSteps(), a.getTotalSteps()));
            Log.i(TAG, "unlock: " + id);
        }
    }

    /** Adds steps up to the total; reaching the total unlocks the achievement. */
    public void increment(String id, int numSteps) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        Achievement a = PlayGames.achievements.get(i);
        if (a.getType() != Achievement.TYPE_INCREMENTAL || a.getState() == Achievement.STATE_UNLOCKED) {
            Log.w(TAG, "increment: " + id + " is not an incremental achievement still to unlock");
            return;
        }
        int steps = Math.min(a.getCurrentSteps() + Math.max(numSteps, 0), a.getTotalSteps());
        int state = steps == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState();
        PlayGames.achievements.set(i, new Achievement(id, a.getType(), state, steps, a.getTotalSteps()));
        Log.i(TAG, "increment: " + id + " " + steps + "/" + a.getTotalSteps());
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .setPackage("com.google.android.gms"));
    }

    private static int indexOf(String id) {
        for (int i = 0; i < PlayGames.achievements.size(); i++) {
            if (PlayGames.achievements.get(i).getAchievementId().equals(id)) {
                return i;
            }
        }
        Log.w(TAG, "unknown achievement: " + id);
        return -1;
    }
}
