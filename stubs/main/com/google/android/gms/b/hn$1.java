// Stand-in for the ad SDK's start-up callback (compiled name "hn$1"): keeps its settings and
// context; the stand-in SDK never calls it back.
package com.google.android.gms.b;

import android.content.Context;

public final class hn$1 {
    final hn settings;
    final Context context;

    public hn$1(hn settings, Context context) {
        this.settings = settings;
        this.context = context;
    }
}
