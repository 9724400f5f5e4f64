// Stand-in for the AppLovin SDK (an ad network: not rebuilt): one loaded ad.
package com.applovin.sdk;

public class AppLovinAd {
}
