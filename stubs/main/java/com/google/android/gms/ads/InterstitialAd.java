// Stand-in for Google Mobile Ads (an ad service: not rebuilt). Holds one full-screen ad once a load
// found one; showing it uses it up and ends with the user closing it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** Whether the network has ads to give; a test may take them away. */
    public static boolean fill = true;

    private String adUnitId;
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null)
            throw new IllegalStateException("The ad unit id must be set before loadAd is called.");
        loaded = fill;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        // The ad closes at once with no screen shown, unlike the real ad, which opens full-screen
        // and calls onAdClosed when the user dismisses it.
        if (listener != null)
            listener.onAdClosed();
    }
}
