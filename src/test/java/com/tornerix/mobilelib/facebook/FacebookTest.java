/*
 * Tests Facebook sign-in, sign-out and posting through MobileLib, judged by the calls the game
 * receives. Session.account holds the account that sign-in reaches; setUp sets one before building
 * the activity, and a test sets it to null or another account to make requests fail. heard()
 * drains the main looper, then returns and clears the recorded calls, so each assertion sees only
 * what happened since the last drain. Login state 3 follows a successful sign-in, 0 a silent
 * sign-in with no token, and 2 a failure; post state 0 follows a sent post and 1 one that was not
 * sent.
 */
package com.tornerix.mobilelib.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.talvevia.timelines.Timelines;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * A sign-in first reports the player's name and uid, then login state 3.
     */
    private static final String SIGNED_IN = "[facebookSetPlayerInfo(Ann Lee, 1001), facebookOnLoginStateChanged(3)]";

    private Timelines game;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        Session.account = account("1001", "Ann Lee");
        game = Robolectric.buildActivity(Timelines.class).setup().get();
    }

    private static JSONObject account(String uid, String name) throws Exception {
        // The first and last names come from splitting on one space, so the name must have exactly
        // two words; a single word would throw ArrayIndexOutOfBoundsException.
        return new JSONObject().put("uid", uid).put("name", name).put("first_name", name.split(" ")[0])
                .put("middle_name", "").put("last_name", name.split(" ")[1]).put("friend_count", 12).put("sex", "female");
    }

    private static String heard() {
        // Idling first includes callbacks that the sign-in posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        String calls = NativeGame.calls().toString();
        // Clearing means the next heard() returns only later calls.
        NativeGame.clear();
        return calls;
    }

    @Test
    public void signInLogsInAndReportsThePlayer() {
        MobileLib.facebook_signIn(false);
        assertEquals(SIGNED_IN, heard());
        assertTrue(MobileLib.facebook_isSignedIn());
    }

    @Test
    public void silentSignInNeedsTheCachedToken() {
        MobileLib.facebook_signIn(true);
        // With no cached token, a silent sign-in reports 0 and leaves the player signed out.
        assertEquals("[facebookOnLoginStateChanged(0)]", heard());
        assertFalse(MobileLib.facebook_isSignedIn());

        MobileLib.facebook_signIn(false);
        heard();
        // The game starts again in a new process, with the token in its cache.
        Session.setActiveSession(null);
        game = Robolectric.buildActivity(Timelines.class).setup().get();
        // The token cached by the earlier interactive sign-in lets the silent sign-in succeed.
        MobileLib.facebook_signIn(true);
        assertEquals(SIGNED_IN, heard());
    }

    @Test
    public void signOutDropsTheToken() {
        MobileLib.facebook_signIn(false);
        heard();
        MobileLib.facebook_signOut();
        assertFalse(MobileLib.facebook_isSignedIn());
        MobileLib.facebook_signIn(true);
        // After sign-out no token remains, so the silent attempt cannot sign in, and only 0
        // reports arrive.
        assertEquals("[facebookOnLoginStateChanged(0), facebookOnLoginStateChanged(0)]", heard());
    }

    @Test
    public void postsGoOutWithEachFieldUnderItsName() {
        // Posting before sign-in returns false at once and opens no dialog.
        assertFalse(MobileLib.facebook_postStatusUpdate("Timelines", "A caption", "A description", "http://example.com", ""));
        MobileLib.facebook_signIn(false);
        heard();

        assertTrue(MobileLib.facebook_postStatusUpdate("Timelines", "A caption", "A description", "http://example.com", ""));
        // button1 is the dialog's positive button; clicking it sends the post, which
        // WebDialog.posts records.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("[facebookOnPostStateChanged(0)]", heard());
        Bundle post = WebDialog.posts.get(0);
        assertEquals("Timelines", post.getString("name"));
        assertEquals("A caption", post.getString("caption"));
        assertEquals("A description", post.getString("description"));
        assertEquals("http://example.com", post.getString("link"));
        // The empty picture argument is left out of the post, not sent as an empty field.
        assertFalse(post.containsKey("picture"));

        MobileLib.facebook_postStatusUpdate("Timelines", "", "", "", "");
        // Cancelling the dialog reports 1, and so does posting while offline. Neither adds to
        // WebDialog.posts, so the count stays at 1.
        ShadowDialog.getLatestDialog().cancel();
        Harness.offline(game);
        MobileLib.facebook_postStatusUpdate("Timelines", "", "", "", "");
        assertEquals("[facebookOnPostStateChanged(1), facebookOnPostStateChanged(1)]", heard());
        assertEquals(1, WebDialog.posts.size());
    }

    @Test
    public void failedLoginsAndRequestsReport2() throws Exception {
        Session.account = null;
        MobileLib.facebook_signIn(false);
        assertEquals("[facebookOnLoginStateChanged(2)]", heard());

        Session.account = account("1001", "Ann Lee");
        MobileLib.facebook_signIn(false);
        heard();
        // An unknown host keeps the token.
        Harness.offline(game);
        MobileLib.facebook_signIn(false);
        // The failed request reports 2, yet the token is kept, so the player still counts as
        // signed in.
        assertEquals("[facebookOnLoginStateChanged(2)]", heard());
        assertTrue(MobileLib.facebook_isSignedIn());

        // A token the account no longer knows is dropped, and the silent retry finds none.
        Harness.network(game, ConnectivityManager.TYPE_MOBILE, 0);
        Session.account = account("2002", "Bo Berg");
        MobileLib.facebook_signIn(false);
        // The token is rejected (2) and dropped, then the silent retry finds no token (0).
        assertEquals("[facebookOnLoginStateChanged(2), facebookOnLoginStateChanged(0)]", heard());
        assertFalse(MobileLib.facebook_isSignedIn());
    }
}
