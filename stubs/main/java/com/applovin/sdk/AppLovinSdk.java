// Stand-in for the AppLovin SDK (an ad network: not rebuilt). One SDK per application, with one ad
// service that preloads ads.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static AppLovinSdk instance;

    private final Context application;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk(Context application) {
        this.application = application;
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext())
            instance = new AppLovinSdk(context.getApplicationContext());
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
