// Stand-in for the ad SDK's ad manager client (shortened name "gr"): keeps the app id it is
// given and starts nothing.
package com.google.android.gms.b;

import android.content.Context;
import android.os.RemoteException;

public final class gr {
    String appId;

    gr(Context context) {
    }

    /** Initialises the client: nothing to start here. */
    public void b() {
    }

    public void a(String appId, com.google.android.gms.a.b callback) throws RemoteException {
        this.appId = appId;
    }
}
