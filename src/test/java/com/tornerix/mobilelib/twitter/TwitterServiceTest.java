/*
 * Tests TwitterService, registered by the Game activity, against a local TwitterApiServer that
 * setUp starts before the activity. To log in, the service starts a TwitterWebView for a result,
 * with the login URL as the extra "URL". logIn() fetches that page without following redirects,
 * hands the callback from its Location header to the web view client, and passes the web view's
 * result back to the game. Posting shows a view in the game with the tweet text and send and
 * cancel buttons. Results come as twitterOnLoginStateChanged and twitterOnPostStateChanged calls
 * recorded by NativeGame, and the tests wait for them with Harness.
 */
package com.tornerix.mobilelib.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.tornerix.androidlib.R;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nativegame.NativeGame;
import twitterapi.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterServiceTest {

    /** A game's activity that registers TwitterService, as the README shows. */
    public static class Game extends MobileLibActivity {
        public Game() {
            addService(new TwitterService());
        }
    }

    private TwitterApiServer server;
    private Game game;

    @Before
    public void setUp() {
        Harness.reset();
        server = TwitterApiServer.start();
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    /** Waits for the login page the service starts. */
    private ShadowActivity.IntentForResult loginStarted() throws Exception {
        // The page may start later than the call that asked for it. peek polls without taking the
        // entry, and get then removes it.
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivityForResult() != null;
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(TwitterWebView.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Plays the user on the login page: the browser follows the page to the callback. */
    private void logIn() throws Exception {
        ShadowActivity.IntentForResult started = loginStarted();
        HttpURLConnection page = (HttpURLConnection) new URL(started.intent.getStringExtra("URL")).openConnection();
        // With redirects off, the Location header keeps the callback URL instead of the connection
        // following it.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");

        TwitterWebView login = Robolectric.buildActivity(TwitterWebView.class, started.intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // The client must take over the callback URL and finish the web view. Its result code and
        // intent are then delivered to the game as the login result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertTrue(login.isFinishing());
        shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Harness.awaitHeard("twitterOnLoginStateChanged(2)");
    }

    private EditText postView() throws Exception {
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.findViewById(R.id.tweet_text) != null;
            }
        });
        return game.findViewById(R.id.tweet_text);
    }

    private static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        // Sends a DOWN and then an UP at the button's centre through dispatchTouchEvent, so the
        // button gets a real touch tap rather than a direct click call.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    @Test
    public void postingSignedOutLogsInThenPostsTextAndLink() throws Exception {
        // Posting while signed out starts the login first; once logged in, the post view opens
        // with this text.
        MobileLib.twitter_postStatusUpdate("Hello from the past", "http://t.co/abc");
        logIn();

        EditText text = postView();
        assertEquals("Hello from the past", text.getText().toString());
        assertEquals(139 - "http://t.co/abc".length(), ((InputFilter.LengthFilter) text.getFilters()[0]).getMax());
        text.setText("Edited");
        tap(game.findViewById(R.id.tweet_button_send));
        Harness.awaitHeard("twitterOnPostStateChanged(2)");
        assertEquals("Edited http://t.co/abc", server.statuses.get(server.statuses.size() - 1));
        // Sending removes the post view from the game.
        assertNull(game.findViewById(R.id.tweet_text));
    }

    @Test
    public void aCancelledOrFailedLoginReports1() throws Exception {
        game.getTwitter().showLogin();
        // Cancelling the login page reports 1.
        shadowOf(game).receiveResult(loginStarted().intent, Activity.RESULT_CANCELED, null);
        Harness.awaitHeard("twitterOnLoginStateChanged(1)");

        NativeGame.clear();
        game.getTwitter().showLogin();
        // The server never issued this verifier, so the login fails with 1 and the service stays
        // signed out.
        shadowOf(game).receiveResult(loginStarted().intent, Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", "not-issued"));
        Harness.awaitHeard("twitterOnLoginStateChanged(1)");
        assertFalse(game.getTwitter().isSignedIn());

        NativeGame.clear();
        // With the server stopped, showLogin reports 1 without any login page being answered.
        TwitterApiServer.stop();
        game.getTwitter().showLogin();
        Harness.awaitHeard("twitterOnLoginStateChanged(1)");
    }

    @Test
    public void signedInCancelClosesThePostAndLogoutSignsOut() throws Exception {
        game.getTwitter().showLogin();
        logIn();
        // A second showLogin while signed in is expected to report 2 again.
        game.getTwitter().showLogin();
        Harness.awaitHeard("twitterOnLoginStateChanged(2)");

        NativeGame.clear();
        MobileLib.twitter_postStatusUpdate("Never sent", "");
        postView();
        MobileLib.twitter_postStatusUpdate("Never sent", "");
        // Cancel reports 1, and the post view is removed afterwards.
        tap(game.findViewById(R.id.tweet_button_cancel));
        Harness.awaitHeard("twitterOnPostStateChanged(1)");
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return game.findViewById(R.id.tweet_text) == null;
            }
        });

        // Logout reports 0 and signs out, so the next post starts a login page again.
        game.getTwitter().logout();
        Harness.awaitHeard("twitterOnLoginStateChanged(0)");
        assertFalse(game.getTwitter().isSignedIn());
        MobileLib.twitter_postStatusUpdate("Needs a login again", "");
        loginStarted();
    }

    @Test
    public void withoutANetworkNothingGoesOut() throws Exception {
        game.getTwitter().showLogin();
        logIn();
        Harness.offline(game);

        NativeGame.clear();
        game.getTwitter().showLogin();
        MobileLib.twitter_postStatusUpdate("Offline", "");
        // Offline, both calls answer at once with 0, with no waiting.
        assertEquals(Arrays.asList("twitterOnLoginStateChanged(0)", "twitterOnPostStateChanged(0)"), NativeGame.calls());
    }
}
