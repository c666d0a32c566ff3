// Stand-in for the device-name library's callback (shortened name "a_2"): receives the device info.
package com.a.a.a.a;

public interface a_2 {
    void a(b deviceInfo);
}
