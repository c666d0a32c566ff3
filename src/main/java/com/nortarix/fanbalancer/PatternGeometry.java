/*
 * Builds per-blade angle patterns and tracks which of eight measurement slots hold data.
 * buildPattern is a static calculation returning one or two entries of {index, radius, multiplier,
 * angle}. The instance stores slot arrays through setSlot and reports whether the set required by
 * mode is complete.
 */
package com.nortarix.fanbalancer;

import android.graphics.Color;

final class PatternGeometry {
    static final double LN2 = Math.log(2.0D);
    final int accentColor = Color.rgb(66, 145, 241);
    int mode = 5;
    double[][] slots = new double[8][];
    double[] primaryValues;
    double[] secondaryValues;
    static double[] bufferA;
    static double[] bufferB;
    static double[] bufferC;

    PatternGeometry() {
        mode = 5;
    }

    /**
     * shapeId must be positive, as it is a divisor and modulus. One entry results unless shapeId
     * is at most 5 and shapeVariant odd, which yields two. Each index wraps to 1..shapeId (a 0
     * becomes shapeId) and its angle is (index - 1) * 2π/shapeId; e.g. shapeId 4, variant 2 gives
     * index 2 at π/2.
     */
    static double[][] buildPattern(int shapeId, int shapeVariant, double innerRadius) {
        boolean easyMode = !(shapeId <= 5 && shapeVariant % 2 != 0);
        double segmentAngle = Math.PI * 2D / (double)shapeId;
        double halfAngle = shapeId < 6 ? (Math.PI * 2D) / (double)(shapeId * 2) : (Math.PI * 2D) / (double)shapeId;
        double[] result1;
        double[] result2;
        double scale;
        if(easyMode) {
            result1 = new double[4];
            result2 = null;
            if(shapeId < 6) {
                result1[0] = (double)((shapeVariant / 2 + 1) % shapeId);
            } else {
                result1[0] = (double)((shapeVariant + 1) % shapeId);
            }

            if(result1[0] < (double)(1.0 / 2.0)) {
                result1[0] += (double)shapeId;
            }

            scale = innerRadius / 2.0;
            if(innerRadius <= 1.0) {
                result1[1] = innerRadius;
                result1[2] = 1.0;
            } else {
                result1[1] = scale;
                result1[2] = 2.0;
            }

            result1[3] = (result1[0] - 1.0) * segmentAngle;
        } else {
            result1 = new double[4];
            result2 = new double[4];
            result1[0] = (double)((shapeVariant / 2 + 1) % shapeId);
            result2[0] = (double)((shapeVariant / 2 + 2) % shapeId);
            if(result1[0] < (double)(1.0 / 2.0)) {
                result1[0] += (double)shapeId;
            }

            if(result2[0] < (double)(1.0 / 2.0)) {
                result2[0] += (double)shapeId;
            }

            scale = 2.0;
            // Here halfAngle is π/shapeId, so shapeId 3 divides by cos(π/3)*2 = 1 and leaves
            // innerRadius unchanged; radii of 1 or more are then halved with multiplier 2.
            innerRadius /= Math.cos(halfAngle) * scale;
            if(innerRadius < 1.0) {
                result1[1] = innerRadius;
                result2[1] = innerRadius;
                result1[2] = 1.0;
                result2[2] = 1.0;
            } else {
                result1[1] = innerRadius / 2.0;
                result2[1] = result1[1];
                result1[2] = 2.0;
                result2[2] = 2.0;
            }

            result1[3] = (result1[0] - 1.0) * segmentAngle;
            result2[3] = (result2[0] - 1.0) * segmentAngle;
        }

        return new double[][]{result1, result2};
    }

    final void setSlot(int id, double[] values) {
        // Ids outside 0..7 are ignored; a clone is stored, so later changes to the caller's array
        // do not reach the slot.
        if(id < 0 || id > 7) return;

        slots[id] = values.clone();
    }

    final boolean isComplete() {
        // Slots 1 to 4 are always required; mode 3 or 6 adds 5 and 6, mode 5 (the default) adds 5,
        // and mode 7 adds 5 to 7. Slot 0 is never required.
        if(slots[1] != null && slots[2] != null && slots[3] != null && slots[4] != null) {
            return (mode != 3 && mode != 6 || slots[5] != null && slots[6] != null)
                    && (mode != 5 || slots[5] != null)
                    && (mode != 7 || slots[5] != null && slots[6] != null && slots[7] != null);
        } else {
            return false;
        }
    }

    final boolean hasSlot(int id) {
        return id >= 0 && id <= 7 && slots[id] != null;
    }

    final boolean hasAnySlot() {
        boolean hasAny = false;
        double[][] allSlots = slots;
        int count = allSlots.length;
        for(int index = 0; index < count; ++index) {
            double[] dataArray = allSlots[index];
            if(dataArray != null) {
                hasAny = true;
                break;
            }
        }
        return hasAny;
    }

}
