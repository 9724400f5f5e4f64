// Stand-in for Google Mobile Ads (an ad service: not rebuilt). A banner view: a plain coloured box
// of its ad size once an ad was loaded into it, and empty before.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private boolean loaded = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adSize == null)
            throw new IllegalStateException("The ad size and ad unit id must be set before loadAd is called.");
        // The load ends at once, with its fill taken from InterstitialAd.fill, unlike the real
        // view, which loads over the network and reports to its AdListener later.
        loaded = InterstitialAd.fill;
        setBackgroundColor(loaded ? Color.rgb(255, 193, 7) : Color.TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(loaded ? (int) (adSize.width * density) : 0, loaded ? (int) (adSize.height * density) : 0);
    }

    /** The stand-in refreshes nothing, so pausing and resuming have nothing to stop or start. */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        loaded = false;
    }
}
