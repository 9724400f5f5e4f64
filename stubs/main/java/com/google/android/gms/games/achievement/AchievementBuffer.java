// Stand-in for Google Play Games services (a sign-in service: not rebuilt): a loaded set of
// achievements, to be read before it is closed.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {

    private List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        if (achievements == null)
            throw new IllegalStateException("The buffer is closed.");
        return achievements.iterator();
    }

    public void close() {
        achievements = null;
    }
}
