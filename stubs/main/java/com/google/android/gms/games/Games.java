// Stand-in for Google Play Games services (a sign-in service: not rebuilt). It keeps the game's
// achievements, the leaderboards' best scores and the player signed in on the device; every call
// needs a connected client, as the service's do.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;
import java.util.Map;

public final class Games {

    public static final class Api {
    }

    public static final class Scope {
    }

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final Achievements Achievements = new Achievements();
    public static final LeaderboardsClient Leaderboards = new LeaderboardsClient();
    public static final PlayersClient Players = new PlayersClient();

    public static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public static final class LeaderboardsClient {
        /** Best score of each leaderboard. */
        public final Map<String, Long> scores = new HashMap<String, Long>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            Long best = scores.get(leaderboardId);
            // A larger score always counts as better here, unlike a real leaderboard, which may
            // rank smaller scores first.
            if (best == null || score > best)
                scores.put(leaderboardId, score);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return getAllLeaderboardsIntent(client).putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }

    public static final class PlayersClient {
        /** The player signed in on the device; null when no one is. */
        public Player account;

        public Player getCurrentPlayer(GoogleApiClient client) {
            checkConnected(client);
            return account;
        }
    }
}
