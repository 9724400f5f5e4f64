/*
 * Drives the Timelines activity under Robolectric through its whole lifecycle and prints what it
 * finds along the way. It first prepares a billing store with one item and a signed-in player. It
 * then creates, starts and resumes the activity and prints its GL view size and the services that
 * are not null. Calls into MobileLib sign in, query the item and show an ad, and the main looper
 * is run again and again so that results posted back from other threads get delivered. Pausing,
 * stopping and destroying end the run.
 */
package com.talvevia.timelines;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.tornerix.mobilelib.MobileLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Timelines under Robolectric, taken through create, start and resume, then pause and
 * destroy. It prints the services that started and, through the native stand-in, what the game
 * hears when it signs in to Play Games, asks the store for its items and shows an ad. Run it with
 * mvn -q test -Dtest=TimelinesLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class TimelinesLaunch {

    @Test
    public void launch() throws Exception {
        BillingStore store = BillingStore.install(RuntimeEnvironment.getApplication());
        store.addItem("gold", "Gold", "A bag of gold", "0,99 €");
        Games.Players.account = new Player("Player One", "player-1");

        // The store and the player are set before this line because create, start and resume all
        // run inside this chain.
        ActivityController<Timelines> controller = Robolectric.buildActivity(Timelines.class).create().start().resume();
        Timelines timelines = controller.get();
        idle();
        System.out.println("Timelines started: GL view " + Timelines.mView.getLayoutParams().width + "x"
                + Timelines.mView.getLayoutParams().height + ", services:"
                + (timelines.getGooglePlayStore() != null ? " GooglePlayStore" : "")
                + (timelines.getGooglePlayGames() != null ? " GooglePlayGames" : "")
                + (timelines.getOnScreenKeyboard() != null ? " OnScreenKeyboard" : "")
                + (timelines.getFacebook() != null ? " Facebook" : "")
                + (timelines.getAdManager() != null ? " AdManager" : ""));
        System.out.println("Billing supported: " + MobileLib.googlePlayStore_isBillingSupported());

        MobileLib.googlePlayGames_signIn();
        MobileLib.googlePlayStore_addSku("gold");
        MobileLib.googlePlayStore_querySkuInfo();
        MobileLib.ads_setAdsEnabled(true);
        MobileLib.ads_showAd();
        // Fifty rounds of idling plus 10 ms sleeps give about half a second for work on other
        // threads to post its results. The paused main looper delivers those results only when it
        // is idled.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }

        controller.pause().stop().destroy();
        System.out.println("Timelines paused and destroyed.");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
