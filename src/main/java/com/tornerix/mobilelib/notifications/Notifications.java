/*
 * Schedules and cancels local notifications. setNotification takes the next id from private
 * preferences, records it as scheduled and sets a wake-up alarm. That alarm's broadcast carries
 * the title, text, icon choice and badge to NotificationReceiver. cancelNotifications walks the
 * recorded ids to cancel their alarms, forgets them and clears any notifications already shown.
 * The same id serves as preference entry, request code and notification id.
 */
package com.tornerix.mobilelib.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tornerix.mobilelib.MobileLibService;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications. Each one is an alarm that wakes NotificationReceiver after its delay, and
 * the receiver shows it. The ids of the alarms set are kept in preferences, so they can be
 * cancelled after a restart too.
 */
public class Notifications extends MobileLibService {
	private static final String PREFS = "mobilelib_notifications";
	private static final String NEXT_ID = "next_id";
	private static final String SCHEDULED = "scheduled";

	@Override
	public String getServiceType() {
		return "Notifications";
	}

	/**
	 * Shows a notification with the title and text after secondsDelay seconds: the app's logo as
	 * its small icon when isLogoSmall, as its large icon otherwise, and nBadge as its number.
	 */
	public void setNotification(String title, String text, int secondsDelay, boolean isLogoSmall, int nBadge) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int id = prefs.getInt(NEXT_ID, 1);
		// The set is copied because the one returned by getStringSet must not be changed in place.
		Set<String> scheduled = new HashSet<String>(prefs.getStringSet(SCHEDULED, new HashSet<String>()));
		scheduled.add(String.valueOf(id));
		// commit writes before it returns, so the next call sees the new id. Example: the first
		// call uses 1 and stores next_id 2.
		prefs.edit().putInt(NEXT_ID, id + 1).putStringSet(SCHEDULED, scheduled).commit();

		Intent intent = new Intent(activity, NotificationReceiver.class);
		intent.putExtra(NotificationReceiver.EXTRA_ID, id);
		intent.putExtra(NotificationReceiver.EXTRA_TITLE, title);
		intent.putExtra(NotificationReceiver.EXTRA_TEXT, text);
		intent.putExtra(NotificationReceiver.EXTRA_LOGO_SMALL, isLogoSmall);
		intent.putExtra(NotificationReceiver.EXTRA_BADGE, nBadge);

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Multiplying by 1000L keeps the milliseconds in a long; 3,000,000 seconds would otherwise
		// go past the int limit of 2,147,483,647.
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondsDelay * 1000L, pendingIntent(id, intent));
	}

	/**
	 * Cancels the notifications not shown yet and removes those shown.
	 */
	public void cancelNotifications() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		for (String id : prefs.getStringSet(SCHEDULED, new HashSet<String>()))
			alarms.cancel(pendingIntent(Integer.parseInt(id), new Intent(activity, NotificationReceiver.class)));
		prefs.edit().remove(SCHEDULED).commit();

		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	// The id is the request code, so each alarm has its own PendingIntent and cancel finds it.
	private PendingIntent pendingIntent(int id, Intent intent) {
		return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
