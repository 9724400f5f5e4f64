// Stand-in for the AdColony SDK (an ad network: not rebuilt). Once configured, AdColony keeps its
// zone filled with a video while the network has ads to give.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    /** Whether the network has videos to give; a test may take them away. */
    public static boolean fill = true;

    static boolean configured = false;
    static boolean paused = false;

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        configured = appId != null && zoneIds.length > 0;
    }

    /** Rewards come only with V4VC videos, which the project never shows, so none is given here. */
    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static void resume(Activity activity) {
        paused = false;
    }

    public static void pause() {
        paused = true;
    }
}
