/*
 * Tests local notifications, push registration and the cache of received pushes, using an activity
 * that registers Gcm and Notifications. Local notifications are scheduled as AlarmManager alarms
 * and shown when the alarm fires. The registration token is kept in the "Timelines" preferences
 * together with the app version it was fetched for. GcmCache keeps each message as an
 * "id;message;json;flag" entry, reports each new one through notificationOnNotificationReceived
 * and mirrors the list in gcmcache.dat. The last test checks how the cache handles duplicate ids,
 * claims and a file changed on disk.
 */
package com.tornerix.mobilelib.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibActivity;
import com.tornerix.mobilelib.notifications.Notifications;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A game's activity that registers Gcm and Notifications, as the README shows. */
    public static class Game extends MobileLibActivity {
        public Game() {
            // "sender-1" is the sender id that the token test passes to register to learn the
            // expected token.
            addService(new Gcm("sender-1"));
            addService(new Notifications());
        }
    }

    private Game game;

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String addLocalPush(String message) {
        // A local push takes the current time in ms as its id, so moving the clock 1 ms keeps ids
        // distinct; the returned string is that id.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        MobileLib.notifications_addPushNotification(message, "{}");
        return String.valueOf(ShadowSystem.currentTimeMillis());
    }

    @Test
    public void aLocalNotificationShowsAfterItsDelayUntilCancelled() {
        long now = ShadowSystem.currentTimeMillis();
        // A 60-second delay sets the trigger at now + 60000 ms, and 3 becomes the notification's
        // number.
        MobileLib.notifications_setNotification("Timelines", "Your army is ready", 60, true, 3);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 60000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Timelines", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your army is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shown.number);
        // The small icon is the app's icon from its ApplicationInfo.
        assertEquals(game.getApplicationInfo().icon, shown.getSmallIcon().getResId());

        MobileLib.notifications_setNotification("Timelines", "Now", 0, false, 1);
        // Even a zero delay goes through an alarm, which has to fire before the notification
        // shows.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications()).getAllNotifications().get(1).getLargeIcon() != null);
        MobileLib.notifications_setNotification("Timelines", "Later", 600, true, 1);
        // Cancelling clears both the notifications already shown and the alarm still pending.
        MobileLib.notifications_cancelLocalNotifications();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theTokenIsRegisteredOnceForEachAppVersion() throws Exception {
        // Calling register directly gives the token that the activity's own registration should
        // end with.
        final String expected = GoogleCloudMessaging.getInstance(game).register("sender-1");
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(MobileLib.notifications_getPushNotificationToken());
            }
        });
        // The backend can't be reached here, so the token is not stored as sent.
        Harness.awaitBackground();
        // registration_id is written only after the backend accepts the token, so nothing is
        // stored here.
        assertFalse(game.getSharedPreferences("Timelines", 0).contains("registration_id"));

        // A stored token is reused while its appVersion matches the running app's; 1 matches here,
        // and 0 below forces a new registration.
        game.getSharedPreferences("Timelines", 0).edit().putString("registration_id", "kept").putInt("appVersion", 1).commit();
        game = Robolectric.buildActivity(Game.class).setup().get();
        assertEquals("kept", MobileLib.notifications_getPushNotificationToken());

        game.getSharedPreferences("Timelines", 0).edit().putInt("appVersion", 0).commit();
        game = Robolectric.buildActivity(Game.class).setup().get();
        Harness.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(MobileLib.notifications_getPushNotificationToken());
            }
        });
    }

    @Test
    public void theEnabledFlagOutlivesARestartAndDisablingCancels() {
        MobileLib.notifications_setNotification("Timelines", "Soon", 60, true, 1);
        // Disabling also cancels the pending alarm.
        MobileLib.notifications_setPushNotificationsEnabled(false);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        game = Robolectric.buildActivity(Game.class).setup().get();
        // The flag is read back as an int after a new activity starts: 0 disabled, 1 enabled.
        assertEquals(0, MobileLib.notifications_isPushNotificationsEnabled());
        MobileLib.notifications_setPushNotificationsEnabled(true);
        game = Robolectric.buildActivity(Game.class).setup().get();
        assertEquals(1, MobileLib.notifications_isPushNotificationsEnabled());
    }

    @Test
    public void pushesAreReportedOnceClaimedAndSynced() {
        String first = addLocalPush("First");
        // A local push is reported at once, with its time-based id and a final argument of true.
        assertEquals(Arrays.asList("notificationOnNotificationReceived(true, " + first + ", First, {}, true)"), NativeGame.calls());

        // The launch payload stands for the push that opened the app; checking reports it with a
        // first argument of false.
        game.getGcm().setPushPayload("launch", "Opened from a push", "{\"a\":1}");
        String second = addLocalPush("Second");
        NativeGame.clear();
        MobileLib.notifications_checkPushNotificationPayload();
        // Only the launch payload is reported by the check; the second local push's call was
        // cleared before it.
        assertEquals(Arrays.asList("notificationOnNotificationReceived(false, launch, Opened from a push, {\"a\":1}, false)"), NativeGame.calls());

        GcmCache.AddMessage(game, "server-1", "From the server", "{}");
        MobileLib.notifications_setNotificationSynced("server-1");
        // The entries are the first push, the second push and then server-1, so index 2 is
        // server-1; syncing sets its last field to 1, the value local pushes already carry.
        assertEquals("server-1;From the server;{};1", GcmCache.m_GcmCache.get(2));
        MobileLib.notifications_claimNotification(first);
        // Claiming the first push removes its entry.
        assertEquals(Arrays.asList(second + ";Second;{};1", "server-1;From the server;{};1"), GcmCache.m_GcmCache);
    }

    @Test
    public void theCacheSkipsDuplicatesFollowsClaimsAndDistrustsChangedFiles() throws Exception {
        GcmCache.AddMessage(game, "a", "A", "{}");
        // An id already in the cache is skipped, so "A again" is neither stored nor reported.
        GcmCache.AddMessage(game, "a", "A again", "{}");
        GcmCache.AddMessage(game, "b", "B", "{}");
        // Claiming "a" removes it, so after "c" the cache holds b then c.
        GcmCache.ClaimMessage(game, "a");
        GcmCache.AddMessage(game, "c", "C", "{}");
        assertEquals(Arrays.asList("notificationOnNotificationReceived(true, a, A, {}, false)",
                "notificationOnNotificationReceived(true, b, B, {}, false)",
                "notificationOnNotificationReceived(true, c, C, {}, false)"), NativeGame.calls());

        // Rewriting the file without going through GcmCache leaves it out of step with the list in
        // memory.
        try (OutputStream file = game.openFileOutput("gcmcache.dat", Context.MODE_PRIVATE)) {
            file.write("x;Not from the app;{};0\n".getBytes("UTF-8"));
        }
        NativeGame.clear();
        MobileLib.notifications_checkPushNotificationPayload();
        // Nothing from the changed file is reported, and the list in memory stays as it was.
        assertTrue(NativeGame.calls().isEmpty());
        assertEquals(Arrays.asList("b;B;{};0", "c;C;{};0"), GcmCache.m_GcmCache);

        // A non-ASCII message is written through the same "id;message;json;flag" format.
        GcmCache.AddMessage(game, "d", "龍の卵が孵化しました", "{\"a\":1}");
        try (OutputStream file = game.openFileOutput("gcmcache.dat", Context.MODE_PRIVATE)) {
            file.write("b;B;{};0\nc;C;{};0\nd;龍の卵が孵化しました;{\"a\":9};0\n".getBytes("UTF-8"));
        }
        MobileLib.notifications_checkPushNotificationPayload();
        // The file's changed payload for "d" is ignored; the cache keeps the {"a":1} it stored.
        assertEquals("d;龍の卵が孵化しました;{\"a\":1};0", GcmCache.m_GcmCache.get(2));
    }
}
