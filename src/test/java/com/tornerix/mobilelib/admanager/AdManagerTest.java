/*
 * Tests the ad manager through MobileLib's static calls against a real Timelines activity. Showing
 * an ad walks a provider order, and each provider reports to the game through an
 * adManagerOnAdFinished call recorded by NativeGame. A provider that reports false passes on to
 * the next, and Fallback ends the chain. The static fill flags decide which providers have an ad,
 * and the active network picks between the 3G and Wi-Fi orders. Further tests cover the provider
 * deadline, the banner's visibility and the advertising-id lookup.
 */
package com.tornerix.mobilelib.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAdService;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jirbo.adcolony.AdColony;
import com.talvevia.timelines.Timelines;
import com.tornerix.androidlib.R;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** Timelines with the AdMob banner enabled before onCreate, as a game enables it. */
    public static class BannerGame extends Timelines {
        public BannerGame() {
            getAdManager().enableAdMobBanner("YOUR_ADMOB_BANNER_ID", AdSize.BANNER, Gravity.BOTTOM);
        }
    }

    /**
     * Kept so a test can change the network on this activity's context or reach its AdManager.
     */
    private Timelines game;

    @Before
    public void setUp() {
        Harness.reset();
    }

    private void start() {
        game = Robolectric.buildActivity(Timelines.class).setup().get();
        // Ads are enabled after setup; with them disabled, showAd reports nothing at all, as the
        // first test checks.
        MobileLib.ads_setAdsEnabled(true);
    }

    /** Asks for an ad from the game's own thread, waiting at most ten seconds for the call. */
    private void showAdFromTheGameThread() throws InterruptedException {
        // The thread is a daemon and the join is capped at ten seconds, so a call that never
        // returns cannot stall the run; the test then checks what was recorded.
        Thread gameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MobileLib.ads_showAd();
            }
        });
        gameThread.setDaemon(true);
        gameThread.start();
        gameThread.join(10000);
    }

    @Test
    public void theFirstProviderWithAnAdShowsIt() {
        start();
        MobileLib.ads_showAd();
        // With every provider filling, only the first in the default order, AdColony, answers.
        assertEquals(Arrays.asList("adManagerOnAdFinished(AdColony, true)"), NativeGame.calls());

        NativeGame.clear();
        MobileLib.ads_setAdsEnabled(false);
        MobileLib.ads_showAd();
        assertTrue(NativeGame.calls().isEmpty());
    }

    @Test
    public void eachProviderWithoutAnAdPassesOnUntilTheFallback() {
        AdColony.fill = false;
        InterstitialAd.fill = false;
        AppLovinAdService.fill = false;
        start();
        MobileLib.ads_showAd();
        // This shows the default order: AdColony, AppLovin, AdMob, and then Fallback, which always
        // reports false.
        assertEquals(Arrays.asList("adManagerOnAdFinished(AdColony, false)", "adManagerOnAdFinished(AppLovin, false)",
                "adManagerOnAdFinished(AdMob, false)", "adManagerOnAdFinished(Fallback, false)"), NativeGame.calls());
    }

    @Test
    public void theOrderForTheNetworkReplacesTheDefault() {
        start();
        // The first showAd follows this 3G order, so the sandbox's default active network counts
        // as 3G; the Wi-Fi order waits for the switch below.
        MobileLib.ads_set3GAdOrder("AppLovin,AdColony");
        MobileLib.ads_setWifiAdOrder("AdMob");
        // AppLovin is first and has an ad, so AdColony is never asked.
        MobileLib.ads_showAd();
        // A name that matches no provider leaves the order empty, so the next showAd goes straight
        // to Fallback.
        MobileLib.ads_set3GAdOrder("Nobody");
        MobileLib.ads_showAd();
        Harness.network(game, ConnectivityManager.TYPE_WIFI, 0);
        // On Wi-Fi the Wi-Fi order applies, and AdMob fills.
        MobileLib.ads_showAd();
        assertEquals(Arrays.asList("adManagerOnAdFinished(AppLovin, true)", "adManagerOnAdFinished(Fallback, false)",
                "adManagerOnAdFinished(AdMob, true)"), NativeGame.calls());
    }

    @Test
    public void anEmptyOrderEndsInTheFallback() throws Exception {
        start();
        // An empty string, like an unknown name, leaves no provider; this time the request comes
        // from the game thread.
        MobileLib.ads_set3GAdOrder("");
        showAdFromTheGameThread();
        assertEquals(Arrays.asList("adManagerOnAdFinished(Fallback, false)"), NativeGame.calls());
    }

    @Test
    public void noProviderStartsAfterTheDeadline() throws Exception {
        InterstitialAd.fill = false;
        start();
        MobileLib.ads_set3GAdOrder("AdMob,AppLovin");
        // The game asks from its own thread, so AdMob's check waits for the UI thread.
        showAdFromTheGameThread();
        // Ten seconds pass while AdMob's check waits for the main looper. Idling then runs that
        // check, which reports false because its fill flag is off, and the deadline stops AppLovin
        // from starting even though it could fill, so Fallback ends the chain.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("adManagerOnAdFinished(AdMob, false)", "adManagerOnAdFinished(Fallback, false)"),
                NativeGame.calls());
    }

    @Test
    public void theBannerShowsAndHides() {
        game = Robolectric.buildActivity(BannerGame.class).setup().get();
        // The banner view is the first child of the R.id.banner container.
        View banner = ((FrameLayout) game.findViewById(R.id.banner)).getChildAt(0);
        // Enabling the banner creates it hidden; only toggleBanner shows it.
        assertEquals(View.GONE, banner.getVisibility());
        MobileLib.ads_toggleBanner(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        MobileLib.ads_toggleBanner(false);
        assertEquals(View.GONE, banner.getVisibility());
        MobileLib.ads_toggleBanner(true);
        // Disabling ads hides a banner that was toggled on.
        MobileLib.ads_setAdsEnabled(false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void theAdvertisingIdComesFromTheLookupUnlessTrackingIsLimited() throws Exception {
        // Before any lookup has run, a fresh AdManager reports the id "-1" with tracking limited.
        assertEquals("-1", new AdManager().getADID());
        assertTrue(new AdManager().isLimitAdTrackingEnabled());

        start();
        // The lookup runs off the main thread after start, so the test polls until the id changes
        // from "-1".
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MobileLib.ads_getADID().equals("-1");
            }
        });
        // The id has the 36-character form of a UUID: hex digits and dashes.
        assertTrue(MobileLib.ads_getADID().matches("[0-9a-f-]{36}"));
        assertFalse(MobileLib.ads_isLimitAdTrackingEnabled());

        AdvertisingIdClient.limitAdTracking = true;
        // Refreshing runs the lookup again; once tracking is limited, the id reported goes back to
        // "-1".
        game.getAdManager().refreshAdvertisingClientInfo();
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MobileLib.ads_isLimitAdTrackingEnabled();
            }
        });
        assertEquals("-1", MobileLib.ads_getADID());
    }
}
