// Stand-in for the AdColony SDK (an ad network: not rebuilt). Showing plays the zone's video when
// AdColony is configured, running and filled; the attempt ends either way.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {

    private AdColonyAdListener listener;

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        shown = AdColony.configured && !AdColony.paused && AdColony.fill;
        if (listener == null)
            return;
        if (shown)
            listener.onAdColonyAdStarted(this);
        listener.onAdColonyAdAttemptFinished(this);
    }
}
