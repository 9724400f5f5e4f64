// Stand-in for the AppLovin SDK (an ad network: not rebuilt). Shows the interstitial the ad service
// preloaded; the ad is used up, and the user closes it.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {

    private final AppLovinSdk sdk;
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public boolean isAdReadyToDisplay() {
        return sdk.getAdService().hasAd(AppLovinAdSize.INTERSTITIAL);
    }

    public void show() {
        AppLovinAd ad = sdk.getAdService().takeAd(AppLovinAdSize.INTERSTITIAL);
        if (ad == null || displayListener == null)
            return;
        // Nothing is drawn and both callbacks fire at once; the SDK calls adHidden only when the
        // ad closes.
        displayListener.adDisplayed(ad);
        displayListener.adHidden(ad);
    }
}
