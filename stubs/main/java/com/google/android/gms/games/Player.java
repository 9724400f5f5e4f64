// Stand-in for Google Play Games services (a sign-in service: not rebuilt): a player's account.
package com.google.android.gms.games;

public class Player {

    private final String displayName;
    private final String playerId;

    public Player(String displayName, String playerId) {
        this.displayName = displayName;
        this.playerId = playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPlayerId() {
        return playerId;
    }
}
