/*
 * Builds and posts a notification from the extras of the broadcast it receives; Notifications sets
 * that broadcast as an alarm. It creates a channel where Android needs one, picks the icons,
 * points a tap at the app's launch activity and posts under the id carried in the intent.
 */
package com.tornerix.mobilelib.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.tornerix.mobilelib.utils.AppInfo;

/**
 * Woken by the alarm that Notifications set, it shows the notification the alarm carries. Tapping
 * it opens the game.
 */
public class NotificationReceiver extends BroadcastReceiver {
	static final String EXTRA_ID = "id";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_TEXT = "text";
	static final String EXTRA_LOGO_SMALL = "logo_small";
	static final String EXTRA_BADGE = "badge";

	private static final String CHANNEL = "mobilelib";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8.0 and later need a channel; creating it again with the same id does not add a
		// second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, AppInfo.GetSimpleName(context), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}

		int logo = context.getApplicationInfo().icon;
		// A missing flag counts as true, so by default the app icon is the small icon.
		if (intent.getBooleanExtra(EXTRA_LOGO_SMALL, true)) {
			builder.setSmallIcon(logo);
		} else {
			builder.setSmallIcon(android.R.drawable.stat_notify_more);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), logo));
		}

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch activity, tapping the notification opens nothing.
		if (launch != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));

		builder.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(intent.getStringExtra(EXTRA_TEXT))
				.setNumber(intent.getIntExtra(EXTRA_BADGE, 0))
				.setAutoCancel(true);
		// The id is the alarm's id, so posting again with the same id replaces the first
		// notification.
		manager.notify(intent.getIntExtra(EXTRA_ID, 0), builder.build());
	}
}
