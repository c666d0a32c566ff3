package com.nortarix.fanbalancer;

/**
 * Notified with one fan result; cameraIndex tells which camera produced it.
 */
interface FanListener {
    void onFanFound(int cameraIndex, boolean swapCams, double radius, double angle,
                    boolean frontSide, double vX, double vY, double trackingRadius);
}
