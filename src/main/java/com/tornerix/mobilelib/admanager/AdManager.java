package com.tornerix.mobilelib.admanager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.tornerix.androidlib.R;
import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.MobileLibService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AdManager extends MobileLibService 
						implements AdColonyAdListener, AdColonyV4VCListener, AppLovinAdDisplayListener, AppLovinAdLoadListener{

	// #Ad Managment
	private boolean				debug								= false;
	
	private boolean				m_AdsEnabled						= false;
	
	// #Ad Providers
	private boolean				m_AdColonyEnabled					= false;
	private String				m_AdColonyClientOptions;
	private String				m_AdColonyAppId;
	private String				m_AdColonyZoneId;
	
	private boolean				m_AdMobEnabled					    = false;
	private String				m_AdMobAppId;
	private InterstitialAd   	m_AdMobInterstitial;
	
	private String              m_OfferwallProvider;
	private int					m_FacebookId;
	
	private boolean				m_AppLovinEnabled					= false;
	private AppLovinInterstitialAdDialog m_AppLovinInterstitial;
	
	// #Banners
	private boolean				m_BannerEnabled						= false;
	private String				m_BannerAppId;
	int							m_BannerPosition;
	AdSize						m_BannerSize;
	private AdView				m_BannerView						= null;
	
	// #Ad Request Timeouts
	private int					m_AdRequestTimeout					= 10; // in seconds
	/**
	 * This is the absolute deadline in epoch milliseconds, set by showAd.
	 */
	private long				m_AdRequestShouldFinish;
	
	// #Customizing Which ads to use
	private List<String>		m_3GAdOrder							= new ArrayList<String>();
	private List<String>		m_WifiAdOrder						= new ArrayList<String>();
	/**
	 * This is the position in the active order list of the next provider to try.
	 */
	private int          		m_CurrentAd							= 0;
	
	// #Advertising ID
	private AdvertisingIdClient.Info	m_AdvertisingClientInfo;
	
	@Override
	public String getServiceType(){
		return "AdManager";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The enable methods must be called before onCreate, because the provider flags are read
		// only here.
		if (m_AdColonyEnabled){
			AdColony.configure(activity, m_AdColonyClientOptions, m_AdColonyAppId, m_AdColonyZoneId); 
			AdColony.addV4VCListener(this);
		}
		
		if (m_AdMobEnabled){
			// Initialise Admob Module
			m_AdMobInterstitial = new InterstitialAd(activity);
	    	m_AdMobInterstitial.setAdUnitId(m_AdMobAppId);
	    	m_AdMobInterstitial.loadAd(new AdRequest.Builder().build());
	    	// An AdMob interstitial is shown only once, so a new one is requested each time the
	    	// last one closes.
	    	m_AdMobInterstitial.setAdListener(new AdListener() {
    			public void onAdClosed() {
    				// Load the next interstitial.
    				m_AdMobInterstitial.loadAd(new AdRequest.Builder().build());
	    		}
			});
		}
		
		// Initialise AppLovin Module
		if (m_AppLovinEnabled){
			AppLovinSdk.initializeSdk(activity);
			m_AppLovinInterstitial = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
			m_AppLovinInterstitial.setAdDisplayListener(this);
			
			// Ask AppLovinManager to preload an Ad so an instant load is possible when we recieve the Showad call
			AppLovinSdk.getInstance(activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
		}
		
		// Initialise Local AD Module
		if (m_BannerEnabled){
			m_BannerView = new AdView(activity);
			m_BannerView.setAdSize(m_BannerSize);
			m_BannerView.setAdUnitId(m_BannerAppId);
			
			
			FrameLayout.LayoutParams adsParams = 
		            new FrameLayout.LayoutParams(
		                    FrameLayout.LayoutParams.WRAP_CONTENT, 
		                    FrameLayout.LayoutParams.WRAP_CONTENT, m_BannerPosition);
			
			LayoutInflater li = activity.getLayoutInflater();
			View banner = li.inflate(R.layout.banner, null);
			FrameLayout layout = banner.findViewById(R.id.banner);
			layout.addView(m_BannerView,adsParams);
			
			banner.setVisibility(View.VISIBLE);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			m_BannerView.loadAd(adRequest);
			// The banner is loaded now but stays hidden until toggleBanner(true).
			m_BannerView.setVisibility(View.GONE);
			
			
			// The same gravity positions the inflated banner container within the activity's
			// content.
			activity.addContentView(banner,
	                new FrameLayout.LayoutParams(
	                        FrameLayout.LayoutParams.WRAP_CONTENT, 
	                        FrameLayout.LayoutParams.WRAP_CONTENT, m_BannerPosition));
		}
		
		// Cache Advertising Info (don't have to do it here but makes it always available)
		refreshAdvertisingClientInfo();
	}
	
	/**
	* Show or Hide the Banner
	*/
	public void toggleBanner(final boolean iShown){
		if (m_BannerEnabled){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This needs m_BannerView from onCreate, so call it only after onCreate has
					// run with the banner enabled.
					m_BannerView.setVisibility(iShown ? View.VISIBLE : View.GONE);
					if (iShown)
						m_BannerView.setBackgroundColor(Color.BLACK);
				}
        	});
		}
	}

	@Override
	public void onRestart() {}

	@Override
	public void onResume() {
		if (m_AdColonyEnabled){
			AdColony.resume(activity);
		}
		// m_BannerView is only created in onCreate when the banner is enabled, so it may be null
		// here.
		if (m_BannerView != null)
		  m_BannerView.resume();
	}

	@Override
	public void onPause() {
		if (m_AdColonyEnabled){
			AdColony.pause();
		}
		if (m_BannerView != null)
		  m_BannerView.pause();
	}

	@Override
	public void onStop() {}

	@Override
	public void onDestroy() {
		  if (m_BannerView != null)
		    m_BannerView.destroy();
	}
	
	/**
	* If AdColony is used this enables it and sets it's parameters
	*/
	public void enableAdColony(String iClientOptions, String iAppId, String iZoneId){
		m_AdColonyEnabled       = true;
		m_AdColonyClientOptions = iClientOptions;
		m_AdColonyAppId         = iAppId;
		m_AdColonyZoneId        = iZoneId;
		
		// Every enable call adds its provider to both orders in call order. A later set3GAdOrder
		// or setWifiAdOrder clears that list and replaces it.
		m_3GAdOrder.add("AdColony");
		m_WifiAdOrder.add("AdColony");
	}
	
	/**
	* If AdMob is used this enables it and sets it's parameters
	*/
	public void enableAdMob(String iAppId){
		m_AdMobEnabled    = true;
		m_AdMobAppId      = iAppId;
		
		m_3GAdOrder.add("AdMob");
		m_WifiAdOrder.add("AdMob");
	}
	
	/**
	* If AppLovin is used this enables it and sets it's parameters
	*/
	public void enableAppLovin(){
		m_AppLovinEnabled = true;
	
		m_3GAdOrder.add("AppLovin");
		m_WifiAdOrder.add("AppLovin");
	}
	
	/**
	* If the banner is used, this enables it and sets it's parameters
	*/
	public void enableAdMobBanner(String iAppId, AdSize iBannerSize, int iBannerPosition){
		// The banner is not added to either ad order; it is only shown through toggleBanner.
		m_BannerEnabled  = true;
		m_BannerAppId    = iAppId;
		m_BannerSize     = iBannerSize;
		m_BannerPosition = iBannerPosition;
	}
	
	/**
	* Sets the userId for the offerwall providers
	*/
	public void setOfferwallUserId(String userId){
		
	}
	
	/**
	* Sets which offerwall provider should be used
	*/
	public void setOfferwallProvider(String providerName){
		m_OfferwallProvider = providerName;
	}
	
	//###########################################
	// AdColony Methods
	//###########################################
	
	private void showAdColonyAd(){
		AdColonyVideoAd ad = new AdColonyVideoAd().withListener(this);
		// Show a full-screen AdColony video ad.
		ad.show();
	}
	
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		// Every reward from AdColony is accepted as is.
		reward.success();
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad){}
	
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// Pass back our result
		MobileLib.adManagerOnAdFinished("AdColony", ad.shown());
		
		// If the ad was not shown, the next provider in the current order is tried.
		if (!ad.shown())
			showVideoAd();
	}
	
	//###########################################
	// Admob Methods
	//###########################################
	
	public void showAdMobAd(){
		// The check and show must run on the UI thread, so the result reaches MobileLib
		// asynchronously, after this method returns.
		activity.runOnUiThread(new Runnable() {
            @Override 
			public void run() {
            	// Check AdMob wants to display an InterstitialAd
            	if (m_AdMobInterstitial.isLoaded()) {
					// Display it
            	    m_AdMobInterstitial.show();
            	    
            	    // Pass back our result
                    MobileLib.adManagerOnAdFinished("AdMob", true);
            	}else{
        			// Try again for the next call
				    m_AdMobInterstitial.loadAd(new AdRequest.Builder().build());
				    
				    // Pass back our result
                    MobileLib.adManagerOnAdFinished("AdMob", false);
				    
                    // Try the next video ad
    				showVideoAd();
    			}
            }
		});
	}
	
	//###########################################
	// AppLovin Methods
	// An ad is preloaded in onCreate and the next one is loaded in adHidden
	// (see the AppLovin Listener methods)
	//###########################################
	
	public void showAppLovinAd(){
		// The Applovin Ad service will load a ad in the background when the Game starts
		
		if(m_AppLovinInterstitial.isAdReadyToDisplay())
		{
			// Pass back our result
            MobileLib.adManagerOnAdFinished("AppLovin", true);
            
			// Success is reported before show() is called.
			m_AppLovinInterstitial.show();
		}
		else
		{
			// Pass back our result
            MobileLib.adManagerOnAdFinished("AppLovin", false);
			
			// Try the next video ad
			showVideoAd();
		}
	}
	
	@Override
	public void adReceived(AppLovinAd ad)
	{}
	
	@Override
	public void failedToReceiveAd(int errorCode)
	{}
	
	@Override
	public void adDisplayed(final AppLovinAd ad)
	{}
	
	@Override
	public void adHidden(AppLovinAd ad)
	{
		// Load the next Applovin Ad (This keeps the Ad manager caching Ads in the background)
		AppLovinSdk.getInstance(activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
	}
	
	//###########################################
	// Ad Manger Methods
	//###########################################
	
	public void showAd(){	
		    	// The index is reset and a fresh deadline is set for each request. With the
		    	// default timeout of 10 s, the deadline is now + 10000 ms, and every fallback in
		    	// the chain must start before it.
		    	if (m_AdsEnabled){
		    		//Start at the first ad in the list
		    		m_CurrentAd = 0;
		    				
		    		// Setup the timeout for the request
		    		m_AdRequestShouldFinish = System.currentTimeMillis() + m_AdRequestTimeout * 1000;
		    	  
		    		//Start looking for ads to use
		    		showVideoAd();
		    	}
	}
	
	/**
	 * Shows a full screen Ad
	 */
	public void showVideoAd(){
		if (m_AdsEnabled){
			// Distinguish internet type 
			int networkType = MobileLib.utils_getNetworkType();
			
			//Wifi
			if (networkType == 1 ||  networkType == 2){
				// Network types 1 and 2 use the Wifi order; any other value falls through to the
				// 3G order. The index is advanced before the call, so a provider that fails and
				// calls showVideoAd again moves on to the next entry. The chain stops, reporting
				// "Fallback" as not shown, once the list is used up or the deadline from showAd
				// has passed.
				if (m_CurrentAd < m_WifiAdOrder.size() && AdHasTimeToStart()){
					//Get the ad function name
					String adFunctionName = "show" + m_WifiAdOrder.get(m_CurrentAd++) + "Ad"; //For example: "showAppLovinAd"
					
					//Perform the ad function
					try {
				    	// Each list entry must match a no-argument method named "show" + entry +
				    	// "Ad" declared on this object's runtime class. getDeclaredMethod also
				    	// finds private ones such as showAdColonyAd. Entries are matched exactly,
				    	// so a space or a different case gives NoSuchMethodException and a
				    	// "Fallback" result.
				    	Method method = this.getClass().getDeclaredMethod(adFunctionName);
				       
				    	try {
							method.invoke(this);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							// The provider failed: try the next one.
							showVideoAd();
						}
				        
				    } catch (NoSuchMethodException e) {
				    	//Pass back our result
	                    MobileLib.adManagerOnAdFinished("Fallback", false);
				    }
				}else{
					//Pass back our result
                    MobileLib.adManagerOnAdFinished("Fallback", false);
				}
			}else{
				if (m_CurrentAd < m_3GAdOrder.size() && AdHasTimeToStart()){
					//Get the ad function name
					String adFunctionName = "show" + m_3GAdOrder.get(m_CurrentAd++) + "Ad"; //For example: "showAppLovinAd"
					
					//Perform the ad function
					try {
				    	Method method = this.getClass().getDeclaredMethod(adFunctionName);
				       
				    	try {
							method.invoke(this);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							// The provider failed: try the next one.
							showVideoAd();
						}
				        
				    } catch (NoSuchMethodException e) {
				    	//Pass back our result
	                    MobileLib.adManagerOnAdFinished("Fallback", false);
				    }
				}else{
					//Pass back our result
                    MobileLib.adManagerOnAdFinished("Fallback", false);
				}
			}
		}
	}
	
	/**
	 * Shows Any avaliable Offerwalls
	 * 
	 * @Return	TRUE if there's a offewall for the user to see
	 */
	public boolean showOfferWall(){
		// Not supported currently
		return false;
	}
	
	//###########################################
	// Ad Manger Helper Methods
	//###########################################
	
	/**
	* This takes in a comma seperated list of which services to make available for 3G networks.
	* For example iOrder could be "AdColony,AppLovin" to use AdColony first and to use AppLovin if that failed
	*/
	public void set3GAdOrder(String iOrder){
		//Clear the current Ad list
		m_3GAdOrder.clear();
		
		//Split the order string up into it's parts
		String[] split = iOrder.split(",");
		
		//Cycle through each part and add it into the list, leaving out empty names
		for (int i = 0; i < split.length; i++)
			if (!split[i].isEmpty())
				m_3GAdOrder.add(split[i]);
		
		// Remove all the AdServices which aren't compatible
		RemoveNotCompatibleAds();
	}
	
	/**
	* This takes in a comma seperated list of which services to make available for Wifi networks.
	* For example iOrder could be "AdColony,AppLovin" to use AdColony first and to use AppLovin if that failed
	*/
	public void setWifiAdOrder(String iOrder){
		//Clear the current Ad list
		m_WifiAdOrder.clear();
		
		//Split the order string up into it's parts
		String[] split = iOrder.split(",");
		
		//Cycle through each part and add it into the list, leaving out empty names
		for (int i = 0; i < split.length; i++)
			if (!split[i].isEmpty())
				m_WifiAdOrder.add(split[i]);
		
		// Remove all the AdServices which aren't compatible
		RemoveNotCompatibleAds();
	}
	
	/**
	* Removes any AdServices which shouldn't be used (currently none)
	*/
	public void RemoveNotCompatibleAds(){
	}
	
	/**
	* Returns wether or not there is still time for an ad to start. 
	*/
	private boolean AdHasTimeToStart(){
		// The comparison is strict, so at exactly the deadline no further provider is tried.
		return m_AdRequestShouldFinish > System.currentTimeMillis();
	}
	
	/**
	* Refreshes the client incase the advertising id changes
	*/
	public void refreshAdvertisingClientInfo(){
		// The advertising id lookup must not run on the main thread
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getAdvertisingIdInfo blocks, which is why it runs on this background thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
					finished(adInfo);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                	e.printStackTrace();
                }
				// This also runs after a successful lookup. finished ignores null, so any earlier
				// cached info is kept when a lookup fails.
				finished(null);
            }
        });
		thr.start();
	}
	
	private void finished(AdvertisingIdClient.Info adInfo){
		if (adInfo != null)
			m_AdvertisingClientInfo = adInfo;
    }
	
	/**
	 * Returns TRUE if the user has disabled advertising ID service
	 */
	public boolean isLimitAdTrackingEnabled(){
		if (m_AdvertisingClientInfo != null){
			return m_AdvertisingClientInfo.isLimitAdTrackingEnabled();
		}
		// Until a lookup has succeeded, tracking is treated as limited.
		return true;
	}
	
	/**
	 * Returns the user's Adid
	 */
	public String getADID(){
		String result = "-1";
		
		// "-1" is returned while the info is missing or the user limits ad tracking.
		if (m_AdvertisingClientInfo != null && !isLimitAdTrackingEnabled()) 
			result = m_AdvertisingClientInfo.getId();
		
		return result;
	}
	
	public void setAdsEnabled(boolean iEnabled){
		m_AdsEnabled = iEnabled;
		// Disabling hides the banner, but enabling does not show it again; call toggleBanner(true)
		// for that.
		if (!m_AdsEnabled && m_BannerEnabled)
			toggleBanner(m_AdsEnabled);
	}

}
