// Stand-in for the ad SDK's object wrapper (shortened name "a.b"): wraps an object to hand it on.
package com.google.android.gms.a;

public final class b {
    final Object wrapped;

    private b(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static b a(Object object) {
        return new b(object);
    }
}
