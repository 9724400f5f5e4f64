// Stand-in for Google Play Services' advertising id (an ad service: not rebuilt). The device has one
// id, made at the first lookup; the user's choice to limit ad tracking is kept beside it.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static String deviceId;
    /** The user's setting on this device. */
    public static boolean limitAdTracking = false;

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        synchronized (AdvertisingIdClient.class) {
            // The id lives only in this process, so a restart gives a new one, unlike the real id,
            // which stays until the user resets it.
            if (deviceId == null)
                deviceId = UUID.randomUUID().toString();
            return new Info(deviceId, limitAdTracking);
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
