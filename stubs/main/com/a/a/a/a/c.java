// Stand-in for the device-name library's look-up (shortened name "c"): with no device table here,
// the market name is the model name it is given (Build.MODEL "Pixel" gives "Pixel").
package com.a.a.a.a;

import android.content.Context;

public final class c {
    final Context context;
    /** Device codename (Build.DEVICE). */
    public String c;
    /** Model name (Build.MODEL). */
    public String d;

    public c(Context context, byte flags) {
        this.context = context;
    }

    /** Builds the device info for this device and hands it to the callback. */
    public final class a_2 implements Runnable {
        private final com.a.a.a.a.a_2 callback;

        public a_2(com.a.a.a.a.a_2 callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.a(new b(d));
        }
    }
}
