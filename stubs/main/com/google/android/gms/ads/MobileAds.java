// Stand-in for the ad SDK's start-up call: keeps the app id it is given and starts nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    static String applicationCode;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        MobileAds.applicationCode = applicationCode;
    }
}
