/*
 * Stand-in for Play Games Services' AchievementBuffer: the achievements a load answered. Like the
 * real buffer it holds data until released; open counts the buffers not yet released.
 */
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    public static int open;

    private final List<Achievement> achievements;
    private boolean released;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
        open++;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    public void release() {
        if (!released) {
            released = true;
            open--;
        }
    }
}
