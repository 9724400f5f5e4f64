// Stand-in for the AppLovin SDK (an ad network: not rebuilt). Loading gets one ad of a size while the
// network has ads to give, and keeps it until it is shown.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinAdService {

    /** Whether the network has ads to give; a test may take them away. */
    public static boolean fill = true;

    /** The network's answer when it has no ad. */
    public static final int NO_FILL = 204;

    private final Map<AppLovinAdSize, AppLovinAd> loaded = new HashMap<AppLovinAdSize, AppLovinAd>();

    /**
     * Answers the listener at once on the calling thread; the SDK loads over the network and
     * answers later.
     */
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        if (!fill) {
            listener.failedToReceiveAd(NO_FILL);
            return;
        }
        AppLovinAd ad = new AppLovinAd();
        loaded.put(size, ad);
        listener.adReceived(ad);
    }

    /** The loaded ad of that size, taken out of the service; null when none is loaded. */
    public AppLovinAd takeAd(AppLovinAdSize size) {
        return loaded.remove(size);
    }

    public boolean hasAd(AppLovinAdSize size) {
        return loaded.containsKey(size);
    }
}
