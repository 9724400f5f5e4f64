/*
 * Hosts the app's pluggable services and passes each Android callback on to them. Services are
 * registered with addService, keyed by their type string, and receive this activity back. onCreate
 * publishes the activity and its assets to MobileLib's static fields before any service's onCreate
 * runs. Lifecycle, configuration, activity-result and key events then reach every registered
 * service, and typed getters let MobileLib fetch a service by its fixed key.
 */
package com.tornerix.mobilelib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.tornerix.mobilelib.admanager.AdManager;
import com.tornerix.mobilelib.facebook.Facebook;
import com.tornerix.mobilelib.gcm.Gcm;
import com.tornerix.mobilelib.googleplaygames.GooglePlayGames;
import com.tornerix.mobilelib.googleplaystore.GooglePlayStore;
import com.tornerix.mobilelib.notifications.Notifications;
import com.tornerix.mobilelib.onscreenkeyboard.OnScreenKeyboard;
import com.tornerix.mobilelib.twitter.TwitterService;

import java.util.HashMap;
import java.util.Map;

public class MobileLibActivity extends Activity {
	/**
	 * Keyed by getServiceType; HashMap keeps no fixed order, so services are notified in an
	 * unspecified order in every loop below.
	 */
	private Map<String, MobileLibService> m_Services = new HashMap<String, MobileLibService>();

	protected void addService(MobileLibService service) {
		// A second service with the same type replaces the first in the map; only services added
		// before onCreate's loop receive onCreate.
		m_Services.put(service.getServiceType(), service);
		service.setActivity(this);
	}

	// //////////////////////////////////////////////////////////////////
	// Android Activity Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Done before super.onCreate and the services' onCreate so that MobileLib's wrappers and
		// getActivity already work while any of them start up.
		MobileLib.init(this);
		MobileLib.setAssetManager(getAssets());

		super.onCreate(savedInstanceState);

		for (MobileLibService service : m_Services.values())
			service.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (MobileLibService service : m_Services.values())
			service.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (MobileLibService service : m_Services.values())
			service.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (MobileLibService service : m_Services.values())
			service.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (MobileLibService service : m_Services.values())
			service.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (MobileLibService service : m_Services.values())
			service.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (MobileLibService service : m_Services.values())
			service.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Only logs; services are not told about memory pressure here or in onTrimMemory.
		Log.d("Activity", "Memory warning");
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d("Activity", "Memory warning level: " + level);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		for (MobileLibService service : m_Services.values())
			service.onConfigurationChanged(newConfig);
	}

	// //////////////////////////////////////////////////////////////////
	// Platform Messages
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Services see the result before the superclass does, and each one is called with every
		// result whatever the requestCode.
		for (MobileLibService service : m_Services.values())
			service.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Every service sees the key even after another has handled it; the superclass gets it
		// only when no service returned true, so a key consumed by any service never reaches
		// Activity's default handling.
		for (MobileLibService service : m_Services.values()) {
			if (service.onKeyDown(keyCode, event))
				handled = true;
		}
		if (handled) return true;
		return super.onKeyDown(keyCode, event);
	}

	// //////////////////////////////////////////////////////////////////
	// Services
	public GooglePlayStore getGooglePlayStore() {
		// Each getter casts the entry under a fixed key: it returns null if nothing was registered
		// under that key and throws ClassCastException if the registered service has another
		// class.
		return (GooglePlayStore) m_Services.get("GooglePlayStore");
	}

	public GooglePlayGames getGooglePlayGames() {
		return (GooglePlayGames) m_Services.get("GooglePlayGames");
	}

	public OnScreenKeyboard getOnScreenKeyboard() {
		return (OnScreenKeyboard) m_Services.get("OnScreenKeyboard");
	}

	public AdManager getAdManager() {
		return (AdManager) m_Services.get("AdManager");
	}

	public Facebook getFacebook() {
		return (Facebook) m_Services.get("Facebook");
	}

	public TwitterService getTwitter() {
		return (TwitterService) m_Services.get("Twitter");
	}

	public Notifications getNotifications() {
		return (Notifications) m_Services.get("Notifications");
	}

	public Gcm getGcm() {
		return (Gcm) m_Services.get("Gcm");
	}
}
