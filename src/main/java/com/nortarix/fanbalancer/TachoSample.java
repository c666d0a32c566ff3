/*
 * Holds one frame's mutable record for the phase analysis: its index, time, hub position and area,
 * blade angle reading, the values derived from them, and flags for a missing angle or an excluded
 * sample.
 */
package com.nortarix.fanbalancer;

/**
 * One PhaseAnalyzer sample point: the hub position of a frame, its blade angle reading, and the
 * corrections that the analysis adds to the position.
 */
final class TachoSample {
    int frame;
    long time;
    double x;
    double y;
    double area;
    double angleX;
    double angleY;
    double angle;
    double phase;
    double projection;
    double inputX;
    double inputY;
    double outputX;
    double outputY;
    double smoothX;
    double smoothY;
    boolean hasAngle;
    boolean excluded;
}
