/*
 * Gathers the helpers the tests share. reset puts the static fields of the library and its
 * providers back to a known start: cleared call records and caches, every ad provider able to
 * fill, no signed-in account and no active session. await and awaitBackground let a test block
 * until work handed to the main looper or to AsyncTask's serial executor has run. network and
 * offline change the active network that ConnectivityManager reports, which the ad, Facebook and
 * Games code then sees.
 */
package com.tornerix.mobilelib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.applovin.sdk.AppLovinAdService;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.games.Games;
import com.jirbo.adcolony.AdColony;
import com.tornerix.mobilelib.gcm.GcmCache;
import com.tornerix.mobilelib.utils.AppInfo;
import com.tornerix.mobilelib.utils.Utils;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the tests share: a clean start for the static state that outlives a test in Robolectric's
 * sandbox, and a wait for work that other threads hand to the main looper.
 */
public class Harness {

    /**
     * Tests call this before building an activity. Each one then opts into a failure case by
     * changing a single field, such as a fill flag or an account.
     */
    public static void reset() {
        NativeGame.clear();
        // These fields are private, so they are cleared by reflection and not carried into the
        // next test's sandbox.
        setStatic(Utils.class, "m_SharedPreferences", null);
        setStatic(Utils.class, "m_InternalStoragePath", null);
        setStatic(AppInfo.class, "m_MainFileVersion", -1);
        setStatic(AppInfo.class, "m_PatchFileVersion", -1);
        GcmCache.m_GcmCache.clear();
        GcmCache.ResetNotifyCount();
        InterstitialAd.fill = true;
        AdColony.fill = true;
        AppLovinAdService.fill = true;
        AdvertisingIdClient.limitAdTracking = false;
        Games.Players.account = null;
        Games.Achievements.clear();
        Games.Leaderboards.scores.clear();
        Session.setActiveSession(null);
        Session.account = null;
        WebDialog.posts.clear();
    }

    /**
     * Runs the main looper until the condition holds, for at most twenty seconds of 10 ms sleeps.
     * The sleeps are counted because Robolectric's clock replaces System.nanoTime() here.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 2000 sleeps of 10 ms make the twenty-second cap.
        for (int sleeps = 0; sleeps < 2000; ++sleeps) {
            // Idling before each check runs the callbacks posted so far, so a condition set by a
            // posted task is seen on the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        // Failing with an AssertionError ends a stuck test with a message, where a missed
        // condition would otherwise loop forever.
        throw new AssertionError("timed out waiting");
    }

    /** Waits for the AsyncTasks started so far, which run one after another, and their posts. */
    public static void awaitBackground() throws Exception {
        // The marker does nothing. Because the serial executor runs tasks one at a time in order,
        // its completion means every task queued before it has finished.
        FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // Throws TimeoutException if the earlier tasks take longer than twenty seconds.
        marker.get(20, TimeUnit.SECONDS);
        // The tasks' onPostExecute callbacks are posted to the main looper, so idling here runs
        // them before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the native stand-in heard the call. */
    public static void awaitHeard(final String call) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // contains compares whole recorded call strings, so the argument must match a call
                // exactly, arguments included.
                return NativeGame.calls().contains(call);
            }
        });
    }

    /** Puts the device on a network of that type and subtype. */
    public static void network(Context context, int type, int subType) {
        // The network is marked connected and available, so code that checks connectivity treats
        // the device as online on that type.
        connectivity(context).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED));
    }

    public static void offline(Context context) {
        // With no active network info, the device reads as offline.
        connectivity(context).setActiveNetworkInfo(null);
    }

    private static org.robolectric.shadows.ShadowConnectivityManager connectivity(Context context) {
        return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver works only for static fields; an instance field would throw here.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A missing field surfaces as a test failure, with the reflective error as its cause.
            throw new AssertionError(e);
        }
    }
}
