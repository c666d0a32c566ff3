// Stand-in for the ad SDK's start-up settings holder (shortened name "hn"): one instance, a lock
// object and the ad manager client that MainActivity fills once. It holds no anonymous class, so
// its compiled names do not clash with the top-level class hn$1.
package com.google.android.gms.b;

public final class hn {
    public static final Object a = new Object();
    private static final hn instance = new hn();
    public gr b;

    public static hn a() {
        return instance;
    }
}
