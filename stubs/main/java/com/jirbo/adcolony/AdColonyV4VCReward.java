// Stand-in for the AdColony SDK (an ad network: not rebuilt): a reward for a watched V4VC video.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    private final boolean success;

    AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
