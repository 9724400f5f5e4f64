// Stand-in for Google Play Games services (a sign-in service: not rebuilt). The game's achievements,
// as its console defines them, with the player's state in each.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {

    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

    /** Adds an achievement to the game, locked and revealed. */
    public void define(String id, String name, String description) {
        achievements.put(id, new Achievement(id, name, description, Achievement.STATE_REVEALED));
    }

    /** Forgets every achievement and the player's progress. */
    public void clear() {
        achievements.clear();
    }

    /** An id the game does not define is ignored, as the service ignores it. */
    public void unlock(GoogleApiClient client, String id) {
        Games.checkConnected(client);
        Achievement achievement = achievements.get(id);
        if (achievement != null)
            achievement.state = Achievement.STATE_UNLOCKED;
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Games.checkConnected(client);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        Games.checkConnected(client);
        final List<Achievement> copy = new ArrayList<Achievement>();
        for (Achievement a : achievements.values())
            copy.add(new Achievement(a.getAchievementId(), a.getName(), a.getDescription(), a.getState()));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(copy);
            }
        });
    }
}
