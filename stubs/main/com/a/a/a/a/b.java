// Stand-in for the device-name library's device info (shortened name "b"): field b is the market
// name.
package com.a.a.a.a;

public final class b {
    public final String b;

    b(String marketName) {
        this.b = marketName;
    }
}
