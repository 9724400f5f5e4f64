// Stand-in for Google Play Games services (a sign-in service: not rebuilt): one of the game's
// achievements and the player's state in it.
package com.google.android.gms.games.achievement;

public class Achievement {

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String achievementId;
    private final String name;
    private final String description;
    int state;

    public Achievement(String achievementId, String name, String description, int state) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getState() {
        return state;
    }
}
