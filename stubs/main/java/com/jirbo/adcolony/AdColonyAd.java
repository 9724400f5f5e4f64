// Stand-in for the AdColony SDK (an ad network: not rebuilt): one attempt to show an ad.
package com.jirbo.adcolony;

public class AdColonyAd {

    boolean shown = false;

    public boolean shown() {
        return shown;
    }
}
