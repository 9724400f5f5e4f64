/*
 * Gives every MobileLib service a shared base: an activity reference filled in by setActivity, and
 * no-op versions of the activity lifecycle, configuration, result and key hooks. Subclasses read
 * activity directly, so setActivity must be called before any of their methods.
 */
package com.tornerix.mobilelib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Base of every service that MobileLibActivity owns. Each hook does nothing by default, so a
 * service overrides only the events it needs.
 */
public abstract class MobileLibService {
	protected MobileLibActivity activity;

	/**
	 * The key under which MobileLibActivity keeps this service.
	 */
	public abstract String getServiceType();

	public void setActivity(MobileLibActivity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public void onStart() {}

	public void onStop() {}

	public void onRestart() {}

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() {}

	public void onConfigurationChanged(Configuration newConfig) {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * Returns true when the service handled the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false by default means a service claims no key unless it overrides this.
		return false;
	}
}
