// Stand-in for the AdColony SDK (an ad network: not rebuilt): hears rewards for V4VC videos.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {

    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
