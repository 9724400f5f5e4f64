// Stand-in for the AppLovin SDK (an ad network: not rebuilt): makes the full-screen ad dialog.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {

    /**
     * The context is ignored here; the AppLovin SDK needs it to show the dialog.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog(sdk);
    }
}
