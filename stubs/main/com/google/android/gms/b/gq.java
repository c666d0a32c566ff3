// Stand-in for the ad SDK's client factory (shortened name "gq"): makes the ad manager client.
package com.google.android.gms.b;

import android.content.Context;

public final class gq {
    private static final gq instance = new gq();

    public static gq b() {
        return instance;
    }

    public gr a(Context context) {
        return new gr(context);
    }
}
