// Stand-in for the ad SDK's ad manager client (shortened name "gr"): keeps the app id it is
// given and starts nothing.
package com.google.android.gms.b;

import android.content.Context;
import android.os.RemoteException;

public final class gr {
    final Context context;
    boolean initialized;
    String appId;

    gr(Context context) {
        this.context = context;
    }

    public void b() {
        initialized = true;
    }

    public void a(String appId, com.google.android.gms.a.b callback) throws RemoteException {
        this.appId = appId;
    }
}
