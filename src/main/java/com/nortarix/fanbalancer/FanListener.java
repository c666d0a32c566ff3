package com.nortarix.fanbalancer;

/**
 * Notified with one frame's result: the blade marker's centre-relative position when it was
 * found, and the hub marker's position and area when it was found.
 */
interface FanListener {
    void onFanFound(int frameIndex, boolean bladeFound, double peakX, double peakY,
                    boolean hubFound, double x, double y, double area);
}
