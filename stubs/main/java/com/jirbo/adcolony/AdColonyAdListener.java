// Stand-in for the AdColony SDK (an ad network: not rebuilt): hears an ad attempt.
package com.jirbo.adcolony;

public interface AdColonyAdListener {

    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
