package com.tornerix.mobilelib.googleplaystore;

import android.content.Intent;
import android.os.Bundle;

import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;
import com.tornerix.mobilelib.googleplaystore.util.IabHelper;
import com.tornerix.mobilelib.googleplaystore.util.IabResult;
import com.tornerix.mobilelib.googleplaystore.util.Inventory;
import com.tornerix.mobilelib.googleplaystore.util.Purchase;
import com.tornerix.mobilelib.googleplaystore.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges in-app billing to MobileLib. Query kind 1 is the owned-purchases query and kind 2 is the
 * sku-details query. Status 0 means success, and -1 means billing is unavailable or the helper was
 * disposed.
 */
public class GooglePlayStore extends MobileLibService
{	
	// Debug tag, for logging
	static final String TAG = "GooglePlayStore";
	
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// The helper object
	IabHelper mHelper;
	
	// Query inventory 
	Inventory m_Inventory;
	
	// List of all skus to query if they are purchased in the initial inventory check
	private List<String> m_Skus = new ArrayList<String>();
	
	// Payload to associate purchases with. Passed in at construction.
	private String m_Payload = null;
	
	// Public key used to verify purchase signatures
	private String m_Base64EncodedPublicKey = null;
	
	/**
	 * Kept so an already-owned response with no Purchase can still name the sku.
	 */
	private String m_LastPurchasedSku = null;
	
	/**
	 * Stays false until asynchronous setup succeeds. Until then every query, consume and purchase
	 * reports -1 at once.
	 */
	private boolean m_BillingSupported = false;
	
	private boolean m_AutoCheck = true;
	
	
	public GooglePlayStore(String _base64EncodedPublicKey, String _payload)
	{
		m_Base64EncodedPublicKey = _base64EncodedPublicKey;
		m_Payload = _payload;
	}

	public void addSku(String _SKU)
	{
		m_Skus.add(_SKU);
	}
	
	public boolean isBillingSupported()
	{
		return m_BillingSupported;
	}
	
	public void queryPurchases()
	{
		if (!m_BillingSupported)
		{
			MobileLib.googlePlayStoreOnQueryFinished(-1, 1);
			return;
		}
		
		// Helper calls run on the UI thread. mHelper is checked inside run because onDestroy may
		// null it before the posted task executes.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if (mHelper != null)
				{
					// query all inventory
					mHelper.queryInventoryAsync(false, mGotInventoryListener);
				}
			}
		});
	}
	
	public void querySkuInfo()
	{
		if (!m_BillingSupported)
		{
			MobileLib.googlePlayStoreOnQueryFinished(-1, 2);
			return;
		}

		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				if (mHelper != null)
				{
					// query individual sku info
					mHelper.queryInventoryAsync(true, m_Skus, mSkuInfoListener);
				}
			}
		});
	}
	
	public void consume(final String _sku)
	{
		if (!m_BillingSupported)
		{
			MobileLib.googlePlayStoreOnConsumeFinished("", -1);
			return;
		}

		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				// Consume looks the purchase up in the inventory from the last query. Without a
				// prior query nothing happens and no consume callback is sent.
				if (mHelper != null && m_Inventory != null)
				{
					// consume
					mHelper.consumeAsync(m_Inventory.getPurchase(_sku),
			                mConsumeFinishedListener);
				}
			}
		});
	}
	
	public void startPurchase(String _sku)
	{
		if (!m_BillingSupported)
		{
			MobileLib.googlePlayStoreOnPurchaseFinished("", -1, "", "");
			return;
		}
		
		m_LastPurchasedSku = _sku;
		mHelper.launchPurchaseFlow(activity, _sku, RC_REQUEST, mPurchaseFinishedListener, m_Payload);
	}
	
	public void startSubscription(String _sku)
	{
		if (!m_BillingSupported)
		{
			MobileLib.googlePlayStoreOnPurchaseFinished("", -1, "", "");
			return;
		}
		
		m_LastPurchasedSku = _sku;
		mHelper.launchPurchaseFlow(activity, _sku, IabHelper.ITEM_TYPE_SUBS, RC_REQUEST, mPurchaseFinishedListener, m_Payload);
	}
	
	 /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p)
    {
        // The payload must match exactly the one given at construction.
        return m_Payload.equals(p.getDeveloperPayload());
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{	
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            {
                // A disposed service keeps its previous inventory and sends no query result.
                return;
            }

            // Keep the queried inventory
            m_Inventory = inventory;

            // Is it a success?
            if (!result.isFailure())
            {
            	// Get the owned skus
            	List<String> all_owned_skus = inventory.getAllOwnedSkus();
            	
            	// One owned-sku callback per item comes before the finished notice, so listeners
            	// have the full set when kind 1 completes.
            	for(int j = 0; j < all_owned_skus.size(); ++j)
                {
                	MobileLib.googlePlayStoreOnSkuOwned(all_owned_skus.get(j));
                }
            	
            	// Notify that we are finished
                MobileLib.googlePlayStoreOnQueryFinished(0, 1);
            	
            }
            else// failure case
            {
            	MobileLib.googlePlayStoreOnQueryFinished(result.getResponse(), 1);
            }
            
		}
	};
	
	// Listener that's called when we finish querying the skus we want info on
	IabHelper.QueryInventoryFinishedListener mSkuInfoListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            {
                return;
            }

            // Stored before the result is checked, so a later consume uses whichever query
            // finished last.
            m_Inventory = inventory;

            // Is it a success?
            if (!result.isFailure())
            {
            	// Only skus registered through addSku are reported, in the order they were added.
            	for (int i = 0; i < m_Skus.size(); ++i)
            	{
            		SkuDetails d = inventory.getSkuDetails(m_Skus.get(i));
            		MobileLib.googlePlayStoreOnSkuDetail(m_Skus.get(i), d.getTitle(), d.getDescription(), d.getPrice());
            	}

            	// notify that we are finished
            	MobileLib.googlePlayStoreOnQueryFinished(0, 2);
            }
            else// failure case
            {
            	MobileLib.googlePlayStoreOnQueryFinished(result.getResponse(), 2);
            }
		}
	}; 
	
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	// If we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
            	MobileLib.googlePlayStoreOnPurchaseFinished(purchase.getSku(), -1, "", "");
            	return;
            }

            // user is trying to buy something they already own (response 7)
            if (result.getResponse() == 7)
            {
            	// Already-owned purchases report status 1. The sku falls back from the purchase to
            	// the last requested sku, then to an empty string.
            	MobileLib.googlePlayStoreOnPurchaseFinished(purchase != null ? purchase.getSku() : m_LastPurchasedSku != null ? m_LastPurchasedSku : "", 1, "", "");
            	return;
            }
            else// Is it a failure?
            if (result.isFailure())
            {
            	// Positive response codes are negated so every failure reports as non-positive.
            	// For example, response 1 becomes -1 and response 6 becomes -6. Codes that are
            	// already negative pass unchanged.
            	MobileLib.googlePlayStoreOnPurchaseFinished(purchase != null ? purchase.getSku() : "", result.getResponse() > 0 ? -result.getResponse() : result.getResponse(), "", "");
                return;
            }
            // Is the payload bad?
            else if (!verifyDeveloperPayload(purchase))
            {
                // Status -2 marks a payload mismatch.
                MobileLib.googlePlayStoreOnPurchaseFinished(purchase != null ? purchase.getSku() : "", -2, "", "");
                return;
            }
            
        	// On success the raw JSON and signature go to the native side along with status 0.
        	MobileLib.googlePlayStoreOnPurchaseFinished(purchase != null ? purchase.getSku() : "", 0, purchase.getOriginalJson(), purchase.getSignature());
        }
    };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {

        	// If we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
                MobileLib.googlePlayStoreOnConsumeFinished(purchase.getSku(), -1);
            	return;
            }
            
            // Consume failures pass the raw response code, unlike purchases, which negate it.
            if (result.isSuccess())
            {
                // successfully consumed
                MobileLib.googlePlayStoreOnConsumeFinished(purchase.getSku(), 0);

            }
            else
            {
                MobileLib.googlePlayStoreOnConsumeFinished(purchase.getSku(), result.getResponse());
            }
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(activity, m_Base64EncodedPublicKey);

        // debug logging is disabled
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
        	@Override
        	public void onIabSetupFinished(IabResult result)
        	{
                if (result.isSuccess())
                {
                    // A failed setup leaves billing marked unsupported.
                    m_BillingSupported = mHelper.isBillingSupported();
                }
        	}
        });
	}
	
	

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Pass on the activity result to the helper for handling
    	if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data))
    	{
    		// not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
    	}
	}

    
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mHelper != null)
		{
			mHelper.dispose();
			// Nulling the helper is what the listeners check to detect disposal.
			mHelper = null;
		}
	}

	@Override
	public String getServiceType()
	{
		return "GooglePlayStore";
	}

}
