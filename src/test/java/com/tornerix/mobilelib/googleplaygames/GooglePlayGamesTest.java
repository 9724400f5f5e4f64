/*
 * Tests Google Play Games sign-in, achievements, leaderboards and overlays through MobileLib
 * against a Timelines activity. Games.Players.account decides whether sign-in finds an account,
 * and login state 1 marks an attempt, 2 success and 0 a failure. Work that sign-in and cache
 * refreshes post to the main thread runs only when idle() drains the looper. Overlays are started
 * for result, so the tests check each one's request code, and a sign-in resolution started with
 * code 117 signs in again when it returns RESULT_OK.
 */
package com.tornerix.mobilelib.googleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.talvevia.timelines.Timelines;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {

    private Timelines game;

    @Before
    public void setUp() {
        Harness.reset();
        // The account is set before the activity is built so sign-in can find it.
        Games.Players.account = new Player("Ann", "player-1");
        game = Robolectric.buildActivity(Timelines.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInReportsThePlayerAndSignOutDisconnects() {
        MobileLib.googlePlayGames_signIn();
        idle();
        // A successful sign-in reports 1, then the player's name and id, then 2.
        assertEquals(Arrays.asList("googlePlayGamesOnLoginStateChanged(1)", "googlePlayGamesSetPlayerInfo(Ann, player-1)",
                "googlePlayGamesOnLoginStateChanged(2)"), NativeGame.calls());
        assertTrue(MobileLib.googlePlayGames_isSignedIn());

        MobileLib.googlePlayGames_signOut();
        // Sign-out takes effect at once, with no idling needed.
        assertFalse(MobileLib.googlePlayGames_isSignedIn());
    }

    @Test
    public void anUnlockedAchievementIsNoLongerLocked() {
        // Only defined achievements exist to be unlocked or loaded by the refresh.
        Games.Achievements.define("first-battle", "First battle", "Win a battle");
        Games.Achievements.define("last-battle", "Last battle", "Win the war");
        MobileLib.googlePlayGames_signIn();
        idle();

        MobileLib.googlePlayGames_unlockAchievement("first-battle");
        MobileLib.googlePlayGames_refreshAchievementCache();
        // The refresh completes on the main looper, so lock states are read after idling.
        idle();
        assertFalse(MobileLib.googlePlayGames_isAchievementLocked("first-battle"));
        assertTrue(MobileLib.googlePlayGames_isAchievementLocked("last-battle"));
        // An id the refresh never loaded counts as locked.
        assertTrue(MobileLib.googlePlayGames_isAchievementLocked("never-loaded"));
    }

    @Test
    public void scoresReachTheLeaderboardAndOverlaysStartWithTheirRequestCodes() {
        MobileLib.googlePlayGames_signIn();
        idle();
        MobileLib.googlePlayGames_submitScore("ranking", 1200);
        // The score reaches the leaderboard as a Long.
        assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("ranking"));

        MobileLib.googlePlayGames_showAllLeaderboardOverlay();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", started.intent.getAction());
        // Both leaderboard overlays use request code 2, and the achievements overlay uses 1.
        assertEquals(2, started.requestCode);
        MobileLib.googlePlayGames_showSpecificLeaderboardOverlay("ranking");
        started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("ranking", started.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(2, started.requestCode);
        MobileLib.googlePlayGames_showAchievementsOverlay();
        started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void aFailureWithoutResolutionRetriesThreeTimes() {
        Harness.offline(game);
        MobileLib.googlePlayGames_signIn();
        idle();
        // Offline, with no resolution to offer, the first attempt and three retries each report 0,
        // giving four failures after the initial 1.
        assertEquals(Arrays.asList("googlePlayGamesOnLoginStateChanged(1)", "googlePlayGamesOnLoginStateChanged(0)",
                "googlePlayGamesOnLoginStateChanged(0)", "googlePlayGamesOnLoginStateChanged(0)",
                "googlePlayGamesOnLoginStateChanged(0)"), NativeGame.calls());
        assertFalse(MobileLib.googlePlayGames_isSignedIn());
    }

    @Test
    public void aResolvedSignInSignsInAgain() {
        Games.Players.account = null;
        MobileLib.googlePlayGames_signIn();
        idle();
        assertEquals(Arrays.asList("googlePlayGamesOnLoginStateChanged(1)", "googlePlayGamesOnLoginStateChanged(0)"), NativeGame.calls());
        // With no account, the failure carries a resolution, which is started for result with
        // request code 117.
        ShadowActivity.IntentForResult resolution = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(117, resolution.requestCode);

        // The user picks an account on the sign-in screen.
        Games.Players.account = new Player("Ben", "player-2");
        NativeGame.clear();
        // Returning RESULT_OK for that request starts a new sign-in, which finds the new account.
        shadowOf(game).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("googlePlayGamesOnLoginStateChanged(1)", "googlePlayGamesSetPlayerInfo(Ben, player-2)",
                "googlePlayGamesOnLoginStateChanged(2)"), NativeGame.calls());
    }
}
