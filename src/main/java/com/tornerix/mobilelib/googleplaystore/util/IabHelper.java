/*
 * Wraps the version 3 in-app billing service. startSetup binds to the store and records whether
 * in-app items and subscriptions are supported; every later call goes through the bound m_Service,
 * so setup must have succeeded first. A purchase runs in two halves: launchPurchaseFlow saves the
 * request code and listener, and handleActivityResult, fed the activity's result, matches them and
 * ends the flow. Each inventory query and each consume runs on a new thread and posts its listener
 * call to m_MainHandler. dispose unbinds and forgets any pending purchase listener.
 */
package com.tornerix.mobilelib.googleplaystore.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, queries owned purchases
 * and listings, runs the purchase flow and consumes. Every purchase's signature is checked against
 * the public key given at construction; one that fails is not a purchase. Queries and consumes run
 * on a worker thread, and their listeners are called on the main thread.
 */
public class IabHelper
{
	static final String TAG = "IabHelper";

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes, negative so they never meet the store's
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context m_Context;
	String m_SignatureBase64;
	boolean m_DebugLogging = false;
	/**
	 * Every async listener call is posted here, so those listeners always run on the main thread.
	 */
	Handler m_MainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set when the service connects, and cleared on disconnect and in dispose.
	 */
	IInAppBillingService m_Service;
	ServiceConnection m_ServiceConnection;
	boolean m_BillingSupported = false;
	boolean m_SubscriptionsSupported = false;

	// The purchase flow under way, answered in handleActivityResult
	int m_PurchaseRequestCode;
	/**
	 * Not null only while a purchase flow waits for its result; handleActivityResult clears it
	 * before calling it.
	 */
	OnIabPurchaseFinishedListener m_PurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept, so the helper holds no reference to the activity that
		// created it.
		m_Context = ctx.getApplicationContext();
		m_SignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_DebugLogging = enable;
	}

	/**
	 * Binds to the billing service. The listener hears success once the service is bound and
	 * supports in-app items, and response 3 when no billing service is on the device.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// On a successful bind, startSetup itself reports nothing; the listener hears the outcome
		// later from onServiceConnected, which Android calls on the main thread.
		m_ServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				m_Service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				m_Service = IInAppBillingService.Stub.asInterface(service);
				String packageName = m_Context.getPackageName();
				try
				{
					int response = m_Service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// Subscriptions are probed only after in-app billing answered ok, so
					// m_SubscriptionsSupported stays false whenever setup fails.
					if (response != BILLING_RESPONSE_RESULT_OK)
					{
						listener.onIabSetupFinished(new IabResult(response, "In-app billing is not supported"));
						return;
					}
					m_BillingSupported = true;
					m_SubscriptionsSupported = m_Service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				}
				catch (RemoteException e)
				{
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing"));
					return;
				}
				logDebug("Setup successful, subscriptions supported: " + m_SubscriptionsSupported);
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Here either no store service answers the bind intent or the bind was refused. The
		// listener then hears response 3 before startSetup returns, and dispose has nothing to
		// unbind.
		if (m_Context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !m_Context.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE))
		{
			m_ServiceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	public boolean isBillingSupported()
	{
		return m_BillingSupported;
	}

	public void dispose()
	{
		// The connection is null when setup never bound, so the unbind is skipped in that case.
		if (m_ServiceConnection != null)
		{
			m_Context.unbindService(m_ServiceConnection);
			m_ServiceConnection = null;
		}
		m_Service = null;
		// Forgetting the listener makes a later handleActivityResult return false.
		m_PurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	/**
	 * Asks the store for its purchase screen and starts it; the screen's answer comes back through
	 * handleActivityResult. A refusal from the store reaches the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Example: a subs request to a store that said no to subscriptions ends here with response
		// 3 and no purchase.
		if (itemType.equals(ITEM_TYPE_SUBS) && !m_SubscriptionsSupported)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Subscriptions are not available"), null);
			return;
		}
		try
		{
			Bundle buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			// getResponseCode reads a missing code as ok, so only an explicit non-zero code stops
			// the flow here.
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored before the screen starts, so the result
			// handled later can be matched to this flow.
			m_PurchaseRequestCode = requestCode;
			m_PurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// The screen never started, so the saved listener is dropped; a stray result with the
			// same code then cannot reach it.
			m_PurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false when the result is not the purchase flow's. Otherwise the flow's listener hears
	 * the purchase, verified against the public key, or why there is none.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Example: with flow 10001 pending, a result for code 5 returns false and leaves the flow
		// waiting.
		if (requestCode != m_PurchaseRequestCode || m_PurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = m_PurchaseListener;
		// The listener is cleared before any call to it, so one result ends the flow only once. A
		// listener that starts a new flow also keeps its new listener.
		m_PurchaseListener = null;

		if (data == null)
		{
			// When there is no data, a cancelled screen counts as user cancelled and anything else
			// as a bad response.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE, "No data in the purchase result"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		// Only a RESULT_OK screen whose bundle also carries code 0 can yield a purchase.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase;
			try
			{
				purchase = new Purchase(purchaseData, signature);
			}
			catch (JSONException | NullPointerException e)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
				return true;
			}
			// A purchase that fails the check is still passed along with code -1003, so the
			// listener can see its sku even though isSuccess is false.
			if (!verifyPurchase(purchaseData, signature))
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// The screen returned ok but the store reported a code, and the listener gets that
			// code unchanged, for example 7 when the item is already owned.
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
		}
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/**
	 * Finds the owned purchases and, with querySkuDetails, the listings of the owned skus and of
	 * moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inv = new Inventory();
				IabResult result;
				try
				{
					// Each step runs only while the previous ones returned 0. The order is in-app
					// purchases, subscription purchases when supported, then in-app and
					// subscription listings when asked for. The first non-zero code becomes the
					// result.
					int response = queryPurchases(inv, ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK && m_SubscriptionsSupported)
						response = queryPurchases(inv, ITEM_TYPE_SUBS);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && m_SubscriptionsSupported)
						response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful" : "Error refreshing inventory");
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
				}
				final IabResult finalResult = result;
				// The inventory is handed over even on failure, holding whatever the finished
				// steps added to it.
				m_MainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IabResult result;
				try
				{
					// The token comes from the purchase's JSON, and the store's code becomes the
					// result.
					int response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), purchase.m_Token);
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				m_MainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException
	{
		Bundle owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), itemType, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// Missing lists count as a bad response even though the code said ok.
		if (purchases == null || signatures == null)
			return IABHELPER_BAD_RESPONSE;
		for (int i = 0; i < purchases.size(); ++i)
		{
			// Purchases whose signature fails are left out, so they are not owned in the inventory
			// and are not looked up by querySkuDetails.
			if (verifyPurchase(purchases.get(i), signatures.get(i)))
				inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
			else
				Log.w(TAG, "Purchase signature verification failed, not adding item");
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Owned skus come first, then the extra skus not already listed. Example: owned [gold]
		// with moreSkus [gold, gems] asks for [gold, gems].
		ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skus.contains(sku))
					skus.add(sku);
			}
		}
		// With nothing to ask about, the store is not called at all.
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), itemType, query);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		// With no listing list, this returns the store's own code if it gave a non-zero one.
		// Otherwise it returns a bad response, because getResponseCode reads a missing code as ok.
		if (list == null)
		{
			int response = getResponseCode(details);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : list)
			inv.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True only when the signature is the one the owner of the public key made over the data.
	 */
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is decoded on every check. A malformed key, a missing signature or any other
			// exception makes the check false instead of throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_SignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON text, which is why Purchase
			// keeps the original string.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/** The store may give the code as an int or a long; no code at all means ok. */
	static int getResponseCode(Bundle b)
	{
		// Example: Integer 0 gives 0 and Long 7 gives 7; a String value gives -1002; a null bundle
		// or an absent code gives 0.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Number)
			return ((Number) o).intValue();
		return IABHELPER_BAD_RESPONSE;
	}

	void logDebug(String msg)
	{
		if (m_DebugLogging)
			Log.d(TAG, msg);
	}
}
