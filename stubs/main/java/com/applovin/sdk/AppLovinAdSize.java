// Stand-in for the AppLovin SDK (an ad network: not rebuilt): the kinds of ad.
package com.applovin.sdk;

public class AppLovinAdSize {

    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
