/*
 * Exposes the app's platform services to native code as static methods. init stores the running
 * MobileLibActivity, and each wrapper fetches one service from it and forwards the call, sometimes
 * reordering arguments or converting a result. The native methods at the end run the other way,
 * letting Java code pass results back into a native library. Every wrapper that dereferences the
 * stored activity needs init to have run and the matching service to be registered, or it throws
 * NullPointerException.
 */
package com.tornerix.mobilelib;

import android.app.Activity;
import android.content.res.AssetManager;

import com.tornerix.mobilelib.gcm.GcmCache;
import com.tornerix.mobilelib.utils.AppInfo;
import com.tornerix.mobilelib.utils.Utils;

public class MobileLib {

	/**
	 * Set by init, which MobileLibActivity.onCreate calls, and stays null until then; a later
	 * activity's onCreate replaces it.
	 */
	private static MobileLibActivity mobileLib = null;

	/**
	 * Filled from the activity's getAssets in onCreate; getAssetManager returns null before that.
	 */
	private static AssetManager assetManager = null;

	public static void init(MobileLibActivity activity) {
		mobileLib = activity;
	}

	public static void setAssetManager(AssetManager am) {
		assetManager = am;
	}

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	/**
	 * Returns the stored activity typed as a plain Activity, or null before init has run.
	 */
	public static Activity getActivity() {
		return mobileLib;
	}

	// //////////////////////////////////////////////////////////////////
	// Google Play Games Service
	public static void googlePlayGames_signIn() {
		// The activity's getters return null when no service of that type was added, so every call
		// in this group needs a GooglePlayGames service registered on the activity.
		mobileLib.getGooglePlayGames().signIn();
	}

	public static void googlePlayGames_signOut() {
		mobileLib.getGooglePlayGames().signOut();
	}

	public static boolean googlePlayGames_isSignedIn() {
		return mobileLib.getGooglePlayGames().isSignedIn();
	}

	public static void googlePlayGames_unlockAchievement(String achievementId) {
		mobileLib.getGooglePlayGames().unlockAchievement(achievementId);
	}

	public static void googlePlayGames_showAchievementsOverlay() {
		mobileLib.getGooglePlayGames().showAchievementsOverlay();
	}

	public static void googlePlayGames_refreshAchievementCache() {
		// The refresh request is carried out by the service's loadAchievements.
		mobileLib.getGooglePlayGames().loadAchievements();
	}

	public static boolean googlePlayGames_isAchievementLocked(String achievementId) {
		return mobileLib.getGooglePlayGames().isAchievementLocked(achievementId);
	}

	public static void googlePlayGames_submitScore(String leaderboardId, int score) {
		mobileLib.getGooglePlayGames().submitScore(leaderboardId, score);
	}

	public static void googlePlayGames_showAllLeaderboardOverlay() {
		mobileLib.getGooglePlayGames().showAllLeaderboardOverlay();
	}

	public static void googlePlayGames_showSpecificLeaderboardOverlay(String leaderboardId) {
		mobileLib.getGooglePlayGames().showSpecificLeaderboardOverlay(leaderboardId);
	}

	// //////////////////////////////////////////////////////////////////
	// On-screen Keyboard Service
	public static void onScreenKeyboard_open(String title, String defaultString, int minLines,
			int maxLines, boolean acceptReturn) {
		mobileLib.getOnScreenKeyboard().open(title, defaultString, minLines, maxLines, acceptReturn);
	}

	public static void onScreenKeyboard_close() {
		mobileLib.getOnScreenKeyboard().close();
	}

	// //////////////////////////////////////////////////////////////////
	// Google Play Store Service
	public static void googlePlayStore_addSku(String sku) {
		mobileLib.getGooglePlayStore().addSku(sku);
	}

	public static void googlePlayStore_comsumeSku(String sku) {
		mobileLib.getGooglePlayStore().consume(sku);
	}

	public static void googlePlayStore_purchaseSku(String sku, boolean subscription) {
		// One entry point for both kinds of purchase: subscription true starts a subscription for
		// the sku, false starts a one-time purchase.
		if (subscription)
			mobileLib.getGooglePlayStore().startSubscription(sku);
		else mobileLib.getGooglePlayStore().startPurchase(sku);
	}

	public static void googlePlayStore_queryPurchases() {
		mobileLib.getGooglePlayStore().queryPurchases();
	}

	public static void googlePlayStore_querySkuInfo() {
		mobileLib.getGooglePlayStore().querySkuInfo();
	}

	public static boolean googlePlayStore_isBillingSupported() {
		return mobileLib.getGooglePlayStore().isBillingSupported();
	}

	// //////////////////////////////////////////////////////////////////
	// Facebook Service
	public static void facebook_signIn(boolean readOnly) {
		mobileLib.getFacebook().signIn(readOnly);
	}

	public static void facebook_signOut() {
		mobileLib.getFacebook().signOut();
	}

	public static boolean facebook_isSignedIn() {
		return mobileLib.getFacebook().isSignedIn();
	}

	public static boolean facebook_postStatusUpdate(String name, String caption,
			String description, String link, String picture) {
		// The arguments are passed in a different order than this method receives them: link goes
		// second, ahead of caption and description.
		return mobileLib.getFacebook().postStatusUpdate(name, link, caption, description, picture);
	}

	// //////////////////////////////////////////////////////////////////
	// Twitter Service
	public static void twitter_postStatusUpdate(String tweet, String shortUrl) {
		mobileLib.getTwitter().postStatus(tweet, shortUrl);
	}

	// //////////////////////////////////////////////////////////////////
	// Ad Manager Service
	public static void ads_set3GAdOrder(String adOrder) {
		// The ad order string is passed through as-is; nothing here parses or checks it.
		mobileLib.getAdManager().set3GAdOrder(adOrder);
	}

	public static void ads_setWifiAdOrder(String adOrder) {
		mobileLib.getAdManager().setWifiAdOrder(adOrder);
	}

	public static void ads_setOfferwallProvider(String provider) {
		mobileLib.getAdManager().setOfferwallProvider(provider);
	}

	public static void ads_setOfferwallUserId(String userId) {
		mobileLib.getAdManager().setOfferwallUserId(userId);
	}

	public static void ads_showAd() {
		mobileLib.getAdManager().showAd();
	}

	public static boolean ads_showOfferwall() {
		return mobileLib.getAdManager().showOfferWall();
	}

	public static void ads_toggleBanner(boolean enabled) {
		mobileLib.getAdManager().toggleBanner(enabled);
	}

	public static boolean ads_isLimitAdTrackingEnabled() {
		return mobileLib.getAdManager().isLimitAdTrackingEnabled();
	}

	public static String ads_getADID() {
		return mobileLib.getAdManager().getADID();
	}

	public static void ads_setAdsEnabled(boolean enabled) {
		mobileLib.getAdManager().setAdsEnabled(enabled);
	}

	// //////////////////////////////////////////////////////////////////
	// Notifications Service
	public static void notifications_setNotification(String title, String text, int secondsDelay,
			boolean isLogoSmall, int nBadge) {
		mobileLib.getNotifications().setNotification(title, text, secondsDelay, isLogoSmall, nBadge);
	}

	// //////////////////////////////////////////////////////////////////
	// GCM Service
	public static int notifications_isPushNotificationsEnabled() {
		// Turns the boolean into an int, 1 when enabled and 0 otherwise, so a disabled state
		// reaches the caller as 0.
		if (mobileLib.getGcm().isPushNotificationsEnabled()) return 1;
		return 0;
	}

	public static void notifications_setPushNotificationsEnabled(boolean iEnabled) {
		mobileLib.getGcm().setPushNotificationsEnabled(iEnabled);
	}

	public static String notifications_getPushNotificationToken() {
		return mobileLib.getGcm().getToken();
	}

	public static void notifications_checkPushNotificationPayload() {
		mobileLib.getGcm().checkPushPayload();
	}

	public static void notifications_claimNotification(String notificationId) {
		mobileLib.getGcm().claimNotification(notificationId);
	}

	public static void notifications_cancelLocalNotifications() {
		// Although it sits in the GCM group, cancelling local notifications goes to the
		// Notifications service, not to Gcm.
		mobileLib.getNotifications().cancelNotifications();
	}

	public static void notifications_addPushNotification(String message, String customjson) {
		// Writes straight into GcmCache with the activity as context and the literal "fakePush" as
		// the second argument; it does not look up the Gcm service, so only the activity has to be
		// set.
		GcmCache.AddMessage(mobileLib, "fakePush", message, customjson);
	}

	public static void notifications_setNotificationSynced(String notificationId) {
		GcmCache.setNotificationSynced(mobileLib, notificationId);
	}

	// //////////////////////////////////////////////////////////////////
	// APK Expansion
	public static String obb_getAPKExpansionMainFilePath(boolean iFullPath) {
		// The third argument picks the expansion file, true for the main file here and false for
		// the patch file below; iFullPath is passed through unchanged.
		return AppInfo.GetExpansionFilePath(mobileLib, iFullPath, true);
	}

	public static String obb_getAPKExpansionPatchFilePath(boolean iFullPath) {
		return AppInfo.GetExpansionFilePath(mobileLib, iFullPath, false);
	}

	// //////////////////////////////////////////////////////////////////
	// Utils
	public static int utils_getNetworkType() {
		// Unlike utils_getSimpleName, the Utils wrappers in this group pass no activity and never
		// touch mobileLib.
		return Utils.getNetworkType();
	}

	public static void utils_systemMessageBox(String title, String message, String button1,
			String button2, String button3) {
		Utils.showSystemMessageBox(title, message, button1, button2, button3);
	}

	public static String utils_getInternalStoragePath() {
		return Utils.getInternalStoragePath();
	}

	public static String utils_getDeviceId() {
		return Utils.getDeviceId();
	}

	public static String utils_getSimpleName() {
		return AppInfo.GetSimpleName(mobileLib);
	}
	
	public static long utils_getTotalRam() {
		return Utils.getTotalRam();
	}

	/**
	 * Three overloads share this name; Java picks one by the value's static type, so a call with 5
	 * reaches the int version and a call with true the boolean version.
	 */
	public static void utils_setSharedPrefs(String key, String value) {
		Utils.setSharedPrefs(key, value);
	}

	public static void utils_setSharedPrefs(String key, int value) {
		Utils.setSharedPrefs(key, value);
	}

	public static void utils_setSharedPrefs(String key, boolean value) {
		Utils.setSharedPrefs(key, value);
	}

	public static String utils_getSharedPrefsString(String key) {
		return Utils.getSharedPrefsString(key);
	}

	public static int utils_getSharedPrefsInt(String key) {
		return Utils.getSharedPrefsInt(key);
	}

	public static boolean utils_getSharedPrefsBoolean(String key) {
		return Utils.getSharedPrefsBoolean(key);
	}

	// //////////////////////////////////////////////////////////////////
	// Callback Methods
	public static native void adManagerOnAdFinished(String adProvider, boolean isOfferWall);

	/**
	 * This method and the rest of the callbacks, like the one above, are declared native, so their
	 * bodies come from a loaded native library; calling one before that library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void facebookOnLoginStateChanged(int newStatus);

	public static native void facebookOnPostStateChanged(int state);

	public static native void facebookSetPlayerInfo(String name, String id);

	public static native void googlePlayGamesOnAchievementStateChanged(String achievementId,
			int state);

	public static native void googlePlayGamesOnLeaderboardStateChanged(String leaderboardId,
			int state);

	public static native void googlePlayGamesOnLoginStateChanged(int newStatus);

	public static native void googlePlayGamesSetPlayerInfo(String name, String idInGame);

	public static native void googlePlayStoreOnConsumeFinished(String productId, int state);

	public static native void googlePlayStoreOnPurchaseFinished(String productId, int type,
			String purchaseTime, String purchaseToken);

	public static native void googlePlayStoreOnQueryFinished(int type, int state);

	public static native void googlePlayStoreOnSkuDetail(String productId, String productTitle,
			String productDesc, String productPrice);

	public static native void googlePlayStoreOnSkuOwned(String productId);

	public static native void notificationOnNotificationReceived(boolean received, String payload,
			String title, String message, boolean fromBadge);

	/**
	 * These static natives are separate from MobileLibActivity's lifecycle overrides of the same
	 * names, which do not call them.
	 */
	public static native void onPause();

	public static native void onResume();

	public static native void onScreenKeyboardOnClosed(String text, boolean canceled);

	public static native void twitterOnLoginStateChanged(int newStatus);

	public static native void twitterOnPostStateChanged(int state);

	public static native void utilsOnSystemMessageBoxClosed(int buttonId);
}
