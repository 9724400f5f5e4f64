// Stand-in for the AppLovin SDK (an ad network: not rebuilt): hears an ad shown and closed.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
