/* Stand-in for Facebook Audience Network (an ad service, not rebuilt here): loads no ad. */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    /** Nothing to start; the app passes no completion listener. */
    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
