// Stand-in for Google Mobile Ads (an ad service: not rebuilt). Hears what an interstitial does.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
