/*
 * Keeps up to 240 position samples sorted by frame, some with a rotation angle reading, and turns
 * them into a once-per-revolution fit of the corrected positions. addSample inserts each sample
 * and counts how many recent angle pairs show a plausible rate. estimate then derives a rotation
 * rate and a phase for every point, picks a window with findWindow, and may realign the ring
 * buffers through refinePhase. It builds input, output and smoothing corrections from the two
 * 8192-slot ring buffers, centres the points, drops outliers, and runs projectResiduals then
 * fitSinusoid at eight directions. The points array, phaseShift, drift, center and fit arrays are
 * shared state, used from the synchronized entry points, and resetPoints must come before
 * estimateDrift and the corrections.
 */
package com.nortarix.fanbalancer;

import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Collects timed position samples together with rotation angle readings and
 * fits the once-per-revolution component of the corrected positions.
 */
final class PhaseAnalyzer implements Cloneable {
    /**
     * Mean corrected position of the non-excluded points in the last range given to computeCenter;
     * projectResiduals and the outlier distances subtract it, and resetPoints sets it to zero.
     */
    private double centerX;
    private double centerY;

    volatile long inTimeMark = 0;
    volatile long outTimeMark = 0;

    // Input ring buffer, one slot per millisecond
    final double[] ringX = new double[8192];
    /**
     * A sample's slot is found by counting whole milliseconds back from inTime at slot inIndex,
     * adding a shift, and wrapping modulo 8192. estimate and updateAt also use ringX as the lock
     * when they read inIndex and inTime as a pair.
     */
    final double[] ringY = new double[8192];

    // Output ring buffer, one slot per millisecond
    final double[] ring2X = new double[8192];
    /**
     * Read with outIndex and outTime the same way as the input buffer, with ring2X as the lock for
     * that pair.
     */
    final double[] ring2Y = new double[8192];

    volatile long windowStart = 0;
    volatile long windowEnd = 0;

    /**
     * Per-slot drift from estimateDrift; it is taken off every input ring sample before that
     * sample is summed into a correction, and resetPoints sets it to zero.
     */
    private double driftX;
    private double driftY;
    /**
     * Rotation rate in radians per unit of the sample timestamps, set by estimate when a
     * revolution count is found and returned in slot 4.
     */
    private double angularRate;
    double offsetX;
    double offsetY;
    double lastX;
    double lastY;
    /**
     * Offset in milliseconds between the sample timestamps and the ring buffer slots. refinePhase
     * sets it; estimateDrift and both corrections in estimate read it.
     */
    int phaseShift;
    /**
     * refinePhase tries 512 shifts, from bufferOffset - 256 through bufferOffset + 255.
     */
    int bufferOffset;
    /** Gyro scales, rad/s to pixels per one-ms slot; FanCameraPreview sets them. */
    double pixelsPerMilliradianX;
    double pixelsPerMilliradianY;
    /** Linear acceleration scales; FanCameraPreview sets them. */
    double focalScaleX;
    double focalScaleY;
    /**
     * Newest written slot of the input ring and its timestamp; the reading methods copy the two
     * together inside synchronized(ringX) so they stay a matching pair.
     */
    volatile int inIndex;
    volatile long inTime;
    /**
     * Newest written slot of the output ring and its timestamp, copied as a pair inside
     * synchronized(ring2X).
     */
    volatile int outIndex;
    volatile long outTime;
    /**
     * Time from the first to the last point in frame order, updated by addSample. estimate passes
     * span - start as the end of the refinePhase window.
     */
    volatile long span;

    /**
     * flaggedCount counts samples that arrived with an angle. matchedCount and candidateCount sum
     * the rate checks in addSample, and reset zeroes all three.
     */
    volatile int flaggedCount = 0;
    volatile int matchedCount = 0;
    volatile int candidateCount = 0;

    /**
     * createPoint sets this. refinePhase clears it only when it runs to the end, so after an early
     * return estimate will try refinePhase again on its next call.
     */
    private boolean needsRefit = false;

    /**
     * Angles and projections used by the latest fitSinusoid call; at its end estimate puts back
     * the pair from the strongest direction.
     */
    double[] fitAngles;
    double[] fitValues;

    /**
     * Calculates the average marker area of all points in the index range indicated
     * by start and end but does not include points marked as excluded.
     */
    private double averageMagnitude(int start, int end) {
        int count = 0;

        double sum = 0;
        for (int j = start; j <= end; j++) {
            // Index 0 is always skipped, just as in computeCenter and fitSinusoid. If every point
            // in the range is skipped, count stays 0 and the result is NaN.
            if ((j != 0) && (!points[j].excluded)) {
                sum += points[j].area;
                count++;
            }
        }

        return sum / count;
    }

    /**
     * Projects each point's corrected offset from the centre onto the unit direction (sin shift,
     * cos shift): shift 0 gives the y offset and PI/2 the x offset. It writes every point in the
     * range, excluded ones too, and fitSinusoid filters them. computeCenter must have run first.
     */
    private void projectResiduals(int start, int end, double shift) {
        double sinShift, cosShift;

        final double cenX = centerX;
        final double cenY = centerY;

        sinShift = Math.sin(shift);
        cosShift = Math.cos(shift);

        for (int j = start; j <= end; j++) {
            points[j].projection = sinShift
                    * (points[j].x + points[j].inputX + points[j].outputX + points[j].smoothX - cenX)
                    + cosShift
                    * (points[j].y + points[j].inputY + points[j].outputY + points[j].smoothY - cenY);
        }
    }

    /** Corrects the phase matching between the internal measurement buffer and the input ring buffer. */
    private synchronized void refinePhase(final long start, final long end, final int inIndex0, final long inTime0) {
        // Applies the same point-count and 8e9 span limits as estimate, so the points cover no
        // more than the 8192 one-millisecond slots of the ring.
        if (pointCount < 20)
            return;

        // Make sure still set up appropriately
        if (end <= start)
            return;
        if (points[pointCount - 1].time - points[0].time > 8.0e9)
            return;

        // Find the window with the best matching phase at its ends
        int[] result = findWindow(start, end);
        // Indices of the two points whose phases differ least, so the window spans close to whole
        // revolutions.
        int first = result[0];
        int last = result[1];
        if (last - first < 3)
            return;

        // Clears earlier corrections, the centre and the drift, so estimateDrift below starts from
        // zero.
        resetPoints();

        // Calculate linear drift between the start and end points
        estimateDrift(first, last, phaseShift, inIndex0, inTime0);

        // Pairs (j-1, j) are used for j from 2 up to pointCount - 3. The sum arrays have one entry
        // per point slot, which is 256.
        int pairEnd = pointCount - 2;
        double[] cumsumX = new double[256];
        double[] cumsumY = new double[256];
        // The lowest shift tried. Each later step of the cost loop moves the summed ring interval
        // one millisecond further back.
        int offsetT = bufferOffset - 256;

        // Ring buffer movement between neighboring points at the lowest tried shift
        for (int j = 2; j < pairEnd; j++) {
            // Adds the drift-corrected ring samples for every millisecond between point j-1 and
            // point j, giving the ring's predicted movement over that pair. For example, inTime0
            // at 5000 ms, t at 4990 ms and offsetT 0 give ringPos 10; with inIndex0 3 the slot is
            // (3 - 10 + 8192) % 8192 = 8185.
            for (long t = points[j - 1].time; t < points[j].time; t += 1E6) {
                int ringPos = (int) (inTime0 / 1E6) - (int) (t / 1E6) + offsetT;
                cumsumX[j] += ringX[(inIndex0 - ringPos + 8192) % 8192] - driftX;
                cumsumY[j] += ringY[(inIndex0 - ringPos + 8192) % 8192] - driftY;
            }
        }

        // One cost value per tried shift, for x and for y.
        double[] error1 = new double[512];
        double[] error2 = new double[512];

        // Calculate the cost function, moving the sums one slot further for each shift
        for (int shift = 0; shift < 256 * 2; shift++) {
            // Each cost term is the squared gap between the point's observed move and the ring sum
            // for this shift. Adding the slot just older than the interval and removing its newest
            // slot then slides the sum one millisecond back for the next shift, without summing
            // again.
            for (int j = 2; j < pairEnd; j++) {
                error1[shift] += Math.pow(points[j].x - points[j - 1].x - cumsumX[j], 2);
                error2[shift] += Math.pow(points[j].y - points[j - 1].y - cumsumY[j], 2);

                int ringPosPrev = (int) (inTime0 / 1E6) - (int) (points[j - 1].time / 1E6) + shift + offsetT + 1;
                int ringPosCur = (int) (inTime0 / 1E6) - (int) (points[j].time / 1E6) + shift + offsetT;

                cumsumX[j] += ringX[(inIndex0 - ringPosPrev + 8192) % 8192];
                cumsumX[j] -= ringX[(inIndex0 - ringPosCur + 8192) % 8192];
                cumsumY[j] += ringY[(inIndex0 - ringPosPrev + 8192) % 8192];
                cumsumY[j] -= ringY[(inIndex0 - ringPosCur + 8192) % 8192];
            }
        }

        // Check the cost function summed over a sliding window of 16 shifts
        double thisCost = 0;
        // Starts with the cost summed over shifts 0 to 15, which is the window centred on u = 8.
        for (int k = 0; k < 16; k++)
            thisCost += error1[k] + error2[k];

        double bestCost = Double.MAX_VALUE;
        int bestPhase = phaseShift;
        // At step u, thisCost covers shifts u-8 to u+7, and the update slides it one shift on. For
        // example, if shifts 100 to 115 give the lowest sum, u is 108 and phaseShift becomes 108 +
        // offsetT. Ties keep the earlier shift.
        for (int u = 8; u < 256 * 2 - 8; u++) {
            if (thisCost < bestCost) {
                bestPhase = u + offsetT;
                bestCost = thisCost;
            }
            thisCost = thisCost - (error1[u - 8] + error2[u - 8]) + (error1[u + 8] + error2[u + 8]);
        }

        // Set the new offset used to convert between the internal measurement buffer and the ring buffer
        phaseShift = bestPhase;

        needsRefit = false;
    }

    /** Calculate drift from center using slope between endpoints */
    private boolean estimateDrift(final int first, final int last, final int phaseShift0, final int inIndex, final long inTime) {
        // Returns false and leaves the drift unchanged when the window has fewer than four points
        // or its first point is older than 8.192e9, which is 8192 one-millisecond slots.
        if (last - first < 3)
            return false;
        if (inTime - points[first].time > 8.192e9)
            return false;
        double dataX2, dataY2;
        long start = points[first].time;
        long end = points[last].time;
        // The points' own displacement over the window is added to the ring sum. After each slot
        // then loses driftX, the slots over the window sum to minus that displacement. For
        // example, displacement 4 and ring sum 6 over 10 ms give drift 1.0, and 6 - 10 = -4.
        final double sumXOffset = (points[last].x - points[first].x);
        final double sumYOffset = (points[last].y - points[first].y);

        double sumX = sumXOffset, sumY = sumYOffset;
        // j counts whole milliseconds back from inTime, from the end point's time to the start
        // point's time, and each slot is moved by the given phase shift.
        for (int j = (int)(inTime/1E6) - (int)(end/1E6); j < (int)(inTime/1E6) - (int)(start/1E6); j++) {
            dataX2 = ringX[(inIndex - j - phaseShift0 + 8192) % 8192];
            dataY2 = ringY[(inIndex - j - phaseShift0 + 8192) % 8192];
            sumX += dataX2;
            sumY += dataY2;
        }

        // The divisor is the number of whole milliseconds between the two end points.
        driftX = sumX / ((int)(end/1E6) - (int)(start/1E6));
        driftY = sumY / ((int)(end/1E6) - (int)(start/1E6));
        return true;
    }

    private synchronized boolean createPoint(int index, int frame, final long time, final double x, final double y, final double area,
                                final boolean hasAngle, final double angleX, final double angleY) {
        TachoSample p;

        // The points array holds 256 entries, so any higher index is refused and nothing is
        // stored.
        if (index >= 256)
            return false;

        p = new TachoSample();

        p.frame = frame;
        p.time = time;
        p.x = x;
        p.y = y;
        p.area = area;
        p.angleX = angleX;
        p.angleY = angleY;
        if (hasAngle) {
            p.hasAngle = true;
            // atan2 returns a value in (-PI, PI], and adding 2*PI before the remainder maps it
            // into [0, 2*PI). For example, atan2(-1, 0) = -PI/2 becomes 3*PI/2.
            p.angle = (Math.atan2(angleY, angleX) + Math.PI * 2) % (Math.PI * 2);
        } else {
            p.hasAngle = false;
            p.angle = 0;
        }
        // Phase and all corrections start at zero; estimate fills them in later.
        p.phase = 0;

        p.inputX = 0;
        p.inputY = 0;
        p.outputX = 0;
        p.outputY = 0;
        p.smoothX = 0;
        p.smoothY = 0;

        // addSample has already moved the later entries up one place, so this slot is free.
        points[index] = p;

        // A new point changes the data that the ring alignment was based on.
        needsRefit = true;

        return true;
    }

    /** Calculates position without including excluded points. */
    private void computeCenter(int start, int end) {
        int count = 0;

        double sumX = 0, sumY = 0;
        for (int j = start; j <= end; j++) {
            // Each point's position includes all three corrections, so this must run after
            // estimate has filled them for the range.
            if ((j != 0) && (!points[j].excluded)) {
                double adjX = points[j].x + points[j].inputX + points[j].outputX + points[j].smoothX;
                double adjY = points[j].y + points[j].inputY + points[j].outputY + points[j].smoothY;
                sumX += adjX;
                sumY += adjY;
                count++;
            }
        }

        // If no point in the range qualifies, the centre becomes NaN.
        centerX = sumX / count;
        centerY = sumY / count;
    }

    private double [] fitSinusoid(int start, int end, double initialAngle) {
        int fitNum = 0;

        for (int j = start; j <= end; j++) {
            if ((j > 0) && (!points[j].excluded)) {
                fitNum++;
            }
        }

        double[] angleData = new double[fitNum];
        double[] mainData = new double[fitNum];

        int k = 0;
        for (int j = start; j <= end; j++) {
            if ((j != 0) && (!points[j].excluded)) {
                // Angles are taken relative to initialAngle, the same angle used for the
                // projection direction.
                angleData[k] = points[j].phase - initialAngle;
                mainData[k] = points[j].projection;
                k++;
            }
        }

        // Stored before the size check, so a caller sees the data even when no fit is returned.
        fitAngles = angleData;
        fitValues = mainData;

        if (k < 3)
            return null;

        // Fits projection = b0*cos(a) + b1*sin(a) with no intercept, because the projections are
        // already taken about the centre.
        OLSMultipleLinearRegression fit = new OLSMultipleLinearRegression();
        double[][] x = new double[k][2];

        for (int i = 0; i < k; i++) {
            x[i][0] = Math.cos(1 * angleData[i]);
            x[i][1] = Math.sin(1 * angleData[i]);
        }

        fit.setNoIntercept(true);
        fit.newSampleData(mainData, x);

        double[] beta = fit.estimateRegressionParameters();

        // Slots 0 to 2 are filled here; estimate fills slots 3 to 7 and overwrites 0 and 1.
        double[] result = new double[8];

        // Amplitude and phase of the fitted sinusoid. For example, b0 = 3 and b1 = 4 give
        // amplitude 5 and phase atan2(4, 3), about 0.927.
        result[0] = Math.sqrt(beta[0] * beta[0] + beta[1] * beta[1]);
        result[1] = Math.atan2(beta[1], beta[0]);
        result[1] = (result[1] + Math.PI * 2) % (Math.PI * 2);
        result[2] = 1 - fit.calculateResidualSumOfSquares() / fit.calculateTotalSumOfSquares();

        return result;
    }

    private int[] findWindow(final long start, final long end) {

        int first;
        int last;

        // Work with points within the current time window
        long startTime = points[0].time + start;
        for (first = 0; (first < pointCount) && (points[first].time <= startTime); first++);
        long endTime = points[0].time + end + 1L;
        for (last = pointCount - 1; (last > 0) && (points[last].time >= endTime); last--);

        double smallestGap = (Math.PI * 2);
        int markerBegin = first;
        int markerFinish = last;

        // Find what window gives the smallest angle difference between the first and last point
        for (int i = first; i < first + 6; i++) {
            for (int j = last - 7; j < last - 1; j++) {
                double gap = Math.abs(points[i].phase - points[j].phase) % (Math.PI * 2);
                if (gap > Math.PI)
                    gap = Math.PI * 2 - gap;
                if (gap < smallestGap) {
                    smallestGap = gap;
                    markerBegin = i;
                    markerFinish = j;
                }
            }
        }

        return new int[] {markerBegin, markerFinish};
    }

    private void resetPoints() {
        // Only the corrections and exclusion flags are cleared; phase and projection keep their
        // values.
        for (int c = 0; c < pointCount; c++) {
            points[c].inputX = 0;
            points[c].inputY = 0;
            points[c].outputX = 0;
            points[c].outputY = 0;
            points[c].smoothX = 0;
            points[c].smoothY = 0;
            points[c].excluded = false;
        }

        centerX = 0;
        centerY = 0;
        driftX = 0;
        driftY = 0;
    }
    
    /**
     * Kept sorted by frame in ascending order, with equal frames allowed. addSample holds at most
     * 240 entries, under the 256-slot capacity.
     */
    volatile TachoSample[] points = new TachoSample[256];
    volatile int pointCount = 0;

    final synchronized void reset() {
        // Reset the current data items
        pointCount = 0;

        // With pointCount at 0 the stored points can no longer be reached, and the next sample
        // must carry an angle.
        span = 0;

        flaggedCount = 0;
        matchedCount = 0;
        candidateCount = 0;

        if (pointCount != 0) {
            points = new TachoSample[256];
        }
    }

    /**
     * Window found by the previous estimate call; finding the same window again makes estimate
     * return null.
     */
    private int lastStart = 0;
    private int lastEnd = 0;

    /**
     * The window starts 500000000 ns after the first point, and end is passed as the end
     * offset.
     */
    final synchronized void updateAt(long end) {
        int lastInIndex;
        long lastInTime;
        // Copies the newest slot and its time together, so the slot and time match each other.
        synchronized(ringX) {
            lastInIndex = inIndex;
            lastInTime = inTime;
        }

        // The window starts 500,000,000 time units after the first point.
        refinePhase(500000000L, end, lastInIndex, lastInTime);
    }

    /**
     * Inserts one sample in frame order and returns false when it is refused: the first sample has
     * no angle, its frame is older than the oldest kept, or it cannot be stored. It then updates
     * span and the angle counters.
     */
    final synchronized boolean addSample(final int frame, final long time, final double x, final double y, final double area, final boolean hasAngle, double angleX, double angleY) {
        // The first point needs an angle reading
        if ((pointCount == 0) && (!hasAngle))
            return false;

        // Drop the oldest points when the buffer is nearly full
        if (pointCount >= 240) {
            // Keeps the newest 239 points. For example, with pointCount 240 it copies entries 1 to
            // 239 down to 0 to 238, leaving room for this sample.
            System.arraycopy(points, pointCount - 240 + 1, points, 0, 239);
            pointCount = 240 - 1;
        }

        // Make sure this isn't too old for our little measurement buffer
        if ((pointCount > 0) && (frame < points[0].frame))
            return false;

        // Pick where in the array the new point is to go, going back from the end since the points mostly
        // arrive in order.
        int index = 0;
        // Scans back for the last point with a smaller frame, so a sample with an equal frame goes
        // before the existing ones. For example, with frames 3, 5, 7 a new 6 lands at index 2 and
        // a new 5 at index 1; with no smaller frame it lands at 0.
        if (pointCount > 0)
            for (int c = pointCount - 1; c >= 0; c--)
                if (frame > (points[c].frame)) {
                    index = c + 1;
                    break;
                }

        // Moves the later points up one place to open the slot.
        if (index != pointCount)
            System.arraycopy(points, index, points, index + 1, pointCount - index);

        boolean valid = createPoint(index, frame, time, x, y, area, hasAngle, angleX, angleY);
        if (!valid)
            return false;

        pointCount += 1;

        // Measured between the first and last entries in frame order, which need not be the
        // earliest and latest times.
        if (pointCount < 2)
            span = 0;
        else
            span = points[pointCount - 1].time - points[0].time;

        if (hasAngle)
            flaggedCount += 1;

        // Estimate dubious points by looking at their rotational speeds
        int count = pointCount;

        if (count <= pointCount) {
            int candidates = 0;
            int matched = 0;

            // Uses the last point in frame order, which is the new sample only when it arrived in
            // order. The wrapped angle change divided by elapsed time counts as matched only
            // inside the open range.
            if (count >= 2)
                if ((points[count - 1].hasAngle) && (points[count - 2].hasAngle)) {
                    // The remainder folds the change into [0, PI] on the circle. For example, 0.2
                    // and 6.1 differ by 5.9, which folds to about 0.383.
                    double thisChange = Math.abs(points[count - 1].angle - points[count - 2].angle) % (Math.PI * 2);
                    if (thisChange > Math.PI)
                        thisChange = (Math.PI * 2) - thisChange;
                    double rate = thisChange / (points[count - 1].time - points[count - 2].time);
                    if ((rate > 0.00000000628) && (rate < 0.0000000534))
                        matched += 1;
                    candidates += 1;
                }
            if (count >= 3)
                if ((points[count - 1].hasAngle) && (points[count - 3].hasAngle)) {
                    double thisChange = Math.abs(points[count - 1].angle - points[count - 3].angle) % (Math.PI * 2);
                    if (thisChange > Math.PI)
                        thisChange = (Math.PI * 2) - thisChange;
                    double rate = thisChange / (points[count - 1].time - points[count - 3].time);
                    candidates += 1;
                    if ((rate > 0.00000000628) && (rate < 0.0000000534))
                        matched += 1;
                }

            matchedCount += matched;
            candidateCount += candidates;
        }

        return true;
    }

    /**
     * This returns null for fewer than 20 points, an empty window, a span over 8e9 ns, no usable
     * rotation rate, a repeated window, or fewer than 3 points in the window. Otherwise slots 0 to
     * 7 hold the mean amplitude, the summed phase, R squared of the strongest fit, its direction,
     * the angular rate, the smallest and largest amplitudes, and the mean marker area.
     */
    final synchronized double[] estimate(final long start, final long end) {
        // Ensure safe to operate
        if (pointCount < 20)
            return null;
        // Same guards as refinePhase: enough points, a non-empty window, and a span within the
        // ring.
        if (end <= start)
            return null;
        if (points[pointCount - 1].time - points[0].time > 8.0e9)
            return null;

        // This estimates the true rate of the object by looking at the temporal relationship between measurements.
        // The best rate is found that minimally covers 50% of the measurements.
        double efficiency = 0;
        if (pointCount >= 8) {
            double change;

            // Holds the per-frame angle steps of neighbouring pairs and of pairs two apart, so 2n
            // - 3 entries. For example, n = 20 gives 19 + 18 = 37. Pairs without two angles store
            // 0, and the lower threshold cuts those off after sorting.
            double[] keyPointValues = new double[2 * pointCount - 3];
            {
                int pairIndex = 0;
                for (int c = 1; c < pointCount; c++) {
                    if ((points[c].hasAngle) && (points[c - 1].hasAngle)) {
                        change = Math.abs(points[c].angle - points[c - 1].angle) % (Math.PI * 2);
                        if (change > Math.PI)
                            change = (Math.PI * 2) - change;
                        keyPointValues[pairIndex] = change / (points[c].frame - points[c - 1].frame);
                        pairIndex++;
                    } else {
                        keyPointValues[pairIndex] = 0;
                        pairIndex++;
                    }
                }
                for (int c = 2; c < pointCount; c++) {
                    if ((points[c].hasAngle) && (points[c - 2].hasAngle)) {
                        change = Math.abs(points[c].angle - points[c - 2].angle) % (Math.PI * 2);
                        if (change > Math.PI)
                            change = (Math.PI * 2) - change;
                        keyPointValues[pairIndex] = change / (points[c].frame - points[c - 2].frame);
                        pairIndex++;
                    } else {
                        keyPointValues[pairIndex] = 0;
                        pairIndex++;
                    }
                }
            }

            // Sorting lets the two threshold loops trim the low and high ends.
            Arrays.sort(keyPointValues);

            // startIndex becomes the count of values at or below the lower threshold, and endIndex
            // the last index below the upper threshold.
            int startIndex = 0;
            int low;
            for (low = 0; low < keyPointValues.length; low++) {
                if (keyPointValues[low] > 0.10471975511965977)
                    break;
                startIndex++;
            }

            int endIndex = keyPointValues.length - 1;
            int high;
            for (high = keyPointValues.length - 1; high > 0; high--) {
                if (keyPointValues[high] < 3.036872898470133)
                    break;
                endIndex--;
            }

            // For example, with 20 points at least 10 places must lie between the two indexes.
            if (endIndex - startIndex < pointCount / 2)
                return null;

            // See what shortest length range we can find that minimally covers 50% of the measurements
            while (endIndex - startIndex > pointCount / 2) {
                if (Math.abs(StatUtils.mean(keyPointValues, startIndex, endIndex - startIndex) - keyPointValues[startIndex]) > Math.abs(keyPointValues[endIndex] - StatUtils.mean(keyPointValues, startIndex, endIndex - startIndex)))
                    startIndex++;
                else
                    endIndex--;
            }

            // Mean rotation rate per frame of the remaining range
            double initial = StatUtils.mean(keyPointValues, startIndex, endIndex - startIndex);

            // The direction is backward when most neighbouring steps, taken modulo 2*PI, exceed
            // PI. For example, 1.0 then 0.8 gives (-0.2 + 2*PI) % (2*PI), about 6.08, which counts
            // as negative.
            boolean backward = false;
            if (pointCount >= 2) {
                int len = pointCount;
                int differenceCount = 0;
                int negativeCount = 0;
                for (int c = 1; c < len; c++) {
                    if ((points[c].hasAngle) && (points[c-1].hasAngle)) {
                        double thisChange = (points[c].angle - points[c-1].angle + 2*Math.PI) % (Math.PI * 2);
                        if (thisChange > Math.PI)
                            negativeCount += 1;
                        else
                            differenceCount += 1;
                    }
                }
                if (negativeCount > differenceCount)
                    backward = true;
            }

            // Adding 2*PI minus the step moves the angle back by the step modulo 2*PI. For
            // example, a step of 0.3 becomes about 5.98.
            if (backward)
                initial = (Math.PI * 2) - initial;

            double angleOffset;
            double tolerance;
            double matchAngle;
            // These defaults are used when no reading is predicted closely enough.
            int matchStart = 1;
            int matchEnd = pointCount - 1;

            // See if the rotation at the start of the sequence can be closely predicted
            for (int l = 1; l < pointCount - 1; l++) {
                if ((points[l].hasAngle) && (points[l-1].hasAngle)) {
                    angleOffset = points[l].angle;
                    tolerance = points[l].frame - points[l-1].frame;
                    matchAngle = Math.abs(((points[l-1].angle + initial * tolerance) + Math.PI * 2) % (Math.PI * 2) - angleOffset) % (Math.PI * 2);
                    if (matchAngle > Math.PI)
                        matchAngle = (Math.PI * 2) - matchAngle;
                    if (matchAngle < Math.min(tolerance * (initial * 0.75), Math.PI * 0.375)) {
                        matchStart = l - 1;
                        break;
                    }
                }
                if ((l > 1) && (points[l].hasAngle) && (points[l-2].hasAngle)) {
                    angleOffset = points[l].angle;
                    tolerance = points[l].frame - points[l - 2].frame;
                    matchAngle = Math.abs(((points[l - 2].angle + initial * tolerance) + Math.PI * 2) % (Math.PI * 2) - angleOffset) % (Math.PI * 2);
                    if (matchAngle > Math.PI)
                        matchAngle = (Math.PI * 2) - matchAngle;
                    if (matchAngle < Math.min(tolerance * (initial * 0.75), Math.PI * 0.375)) {
                        matchStart = l - 2;
                        break;
                    }
                }
            }
            
            // Now see how far the end of the sequence can be closely predicted
            for (int l = pointCount-1; l > 1; l--) {
                if ((points[l].hasAngle) && (points[l-1].hasAngle)) {
                    angleOffset = points[l].angle;
                    tolerance = points[l].frame - points[l-1].frame;
                    matchAngle = Math.abs((points[l-1].angle + initial * tolerance + Math.PI * 2) % (Math.PI * 2) - angleOffset) % (Math.PI * 2);
                    if (matchAngle > Math.PI)
                        matchAngle = (Math.PI * 2) - matchAngle;
                    if (matchAngle < Math.min(tolerance * (initial * 0.75), Math.PI * 0.375)) {
                        matchEnd = l;
                        break;
                    }
                }
                if ((l > 1) && (points[l].hasAngle) && (points[l-2].hasAngle)) {
                    angleOffset = points[l].angle;
                    tolerance = points[l].frame - points[l-2].frame;
                    matchAngle = Math.abs((points[l-2].angle + initial * tolerance + Math.PI * 2) % (Math.PI * 2) - angleOffset) % (Math.PI * 2);
                    if (matchAngle > Math.PI)
                        matchAngle = (Math.PI * 2) - matchAngle;
                    if (matchAngle < Math.min(tolerance * (initial * 0.75), Math.PI * 0.375)) {
                        matchEnd = l;
                        break;
                    }
                }
            }

            // Range of whole revolution counts to try over the matched time span
            int periodMin = (int)(1.0 * (points[matchEnd].time - points[matchStart].time) / 1E9);
            int periodMax = (int)(8.5 * (points[matchEnd].time - points[matchStart].time) / 1E9 + 1.0);

            // If fewer than two revolutions are possible, efficiency stays 0 and estimate returns
            // null below.
            if ((periodMin >= 2) && (periodMax >= 2)) {

                // Consider the starting and ending angle
                double modeAngle = (points[matchEnd].angle - points[matchStart].angle) % (Math.PI * 2);
                if (modeAngle < 0)
                    modeAngle += Math.PI * 2;
                if (backward)
                    modeAngle = -modeAngle;
                long start_s = points[matchStart].time;
                double span = (points[matchEnd].time - points[matchStart].time);
                double matchLeft = points[matchStart].angle;
                double difference;

                // One row per candidate count and one column per matched point; points without an
                // angle leave 0 in their column.
                double[][] phaseErrors = new double[(periodMax - periodMin + 1)][(matchEnd - matchStart + 1)];

                // Phase error of every angle reading for each candidate revolution count, shifted to [0, 2*PI]
                for (int l = periodMin; l <= periodMax; l++) {
                    for (int m = matchStart; m <= matchEnd; m++) {
                        if (points[m].hasAngle) {
                            // Each candidate rate spreads l whole turns plus the net change over
                            // the span. The error between prediction and reading is folded into
                            // [-PI, PI] and then moved up by PI, into [0, 2*PI].
                            difference = ((Math.PI * 2) * l + modeAngle) / span;
                            if (backward) {
                                difference = -difference;
                            }

                            double thisInput = (difference * (points[m].time - start_s) + matchLeft - points[m].angle) % (Math.PI * 2);
                            if (thisInput > Math.PI)
                                thisInput -= Math.PI * 2;
                            if (thisInput < -Math.PI)
                                thisInput += Math.PI * 2;

                            phaseErrors[l - periodMin][m - matchStart] = thisInput + Math.PI;
                        }
                    }
                }

                // Find the rotation count whose errors are most tightly grouped over 50% of the readings
                double bestVariance = (Double.MAX_VALUE);
                int bestCount = 0;
                // Sorts each row, trims it to half its readings in the same way as the rates
                // above, and scores it by the spread between the lowest and highest kept error.
                // The smallest spread wins, and ties keep the lower count.
                for (int l = periodMin; l <= periodMax; l++) {
                    Arrays.sort(phaseErrors[l - periodMin]);
                    int rowStart = 0;
                    int rowEnd = matchEnd - matchStart;
                    int addLen = matchEnd - matchStart + 1;
                    while (rowEnd - rowStart > addLen / 2) {
                        if (Math.abs(StatUtils.mean(phaseErrors[l - periodMin], rowStart, rowEnd - rowStart) - phaseErrors[l - periodMin][rowStart]) > Math.abs(phaseErrors[l - periodMin][rowEnd] - StatUtils.mean(phaseErrors[l - periodMin], rowStart, rowEnd - rowStart)))
                            rowStart++;
                        else
                            rowEnd--;
                    }
                    double thisVariance = phaseErrors[l - periodMin][rowEnd] - phaseErrors[l - periodMin][rowStart];
                    if (thisVariance < bestVariance) {
                        bestVariance = thisVariance;
                        bestCount = l;
                    }
                }

                // Rotation rate for the best revolution count
                double rate = ((Math.PI * 2) * bestCount + modeAngle) / span;
                if (backward)
                    rate = -rate;

                // Linear approximation of the phase error over time, used to correct the start and end of the rotation
                SimpleRegression phaseErrorFit = new SimpleRegression();

                // Errors beyond PI/2 either way are left out, so badly mismatched readings do not
                // tilt the line.
                for (int m = matchStart; m <= matchEnd; m++) {
                    if (points[m].hasAngle) {
                        difference = ((points[m].time - start_s) * rate + matchLeft - points[m].angle) % (Math.PI * 2);
                        if (difference > Math.PI)
                            difference -= Math.PI * 2;
                        if (difference < -Math.PI)
                            difference += Math.PI * 2;
                        if ((difference > Math.PI / 2) || (difference < -Math.PI / 2))
                            continue;
                        phaseErrorFit.addData(points[m].time - start_s, difference);
                    }
                }

                // Phase error predicted by the line at the first and last matched times.
                double startRot = phaseErrorFit.predict(0);
                double endRot = phaseErrorFit.predict(points[matchEnd].time - start_s);

                // Approximate the position of the start of the real rotation by projecting it at this point
                double slenSec = bestCount * Math.PI * 2 + modeAngle;
                // Time per radian of the chosen rotation, used to turn a phase error into a time
                // shift. For example, 25 rad over 4e9 gives 1.6e8 per radian, so an error of 0.1
                // rad moves the start by 1.6e7.
                double modScale = span / slenSec;

                long predictedStart = points[matchStart].time + (long) (startRot * modScale);
                // The total angle divided by the corrected duration gives the final rate.
                double convRate = (points[matchEnd].time + (long) (endRot * modScale) - predictedStart);
                convRate = slenSec / convRate;
                if (backward)
                    convRate = -convRate;
                angularRate = convRate;

                // And finally project out the rotation angles to match the point array
                double cutoff = points[matchStart].angle;
                double multiplier;
                // 120*PI is sixty whole turns, so it leaves the phase unchanged modulo 2*PI and
                // keeps the remainder non-negative while the elapsed angle stays above -120*PI.
                for (int c = 0; c < pointCount; c++) {
                    multiplier = points[c].time - predictedStart;
                    multiplier = (multiplier * convRate + cutoff + 120 * Math.PI) % (Math.PI * 2);
                    points[c].phase = multiplier;
                }

                // This evaluates to 1, so the 0.25 test below fails only on the branch where
                // efficiency is 0.
                efficiency = (double) (0 + (pointCount - 0)) / pointCount;
            } else {
                efficiency = 0;
            }
        }

        if (efficiency < 0.25)
            return null;

        int lastInIndex, lastOutIndex, start1, start2;
        long lastInTime, lastOutTime;
        // The ring indexes and times are copied once, and every correction below uses these
        // copies.
        synchronized(ringX) {
            lastInIndex = inIndex;
            lastInTime = inTime;
        }

        synchronized(ring2X) {
            lastOutIndex = outIndex;
            lastOutTime = outTime;
        }

        {
            int[] result = findWindow(start, end);
            start1 = result[0];
            start2 = result[1];
        }
        // lastStart and lastEnd are updated before the size check, so a window that is too small
        // is also remembered.
        if ((start1 == lastStart) && (start2 == lastEnd))
            return null;

        lastStart = start1;
        lastEnd = start2;

        if (start2 - start1 < 3)
            return null;

        // Here span is the field set by addSample; the local span above exists only inside the
        // revolution block.
        if (needsRefit)
            refinePhase(start, span - start, lastInIndex, lastInTime);

        // Corrections are rebuilt from zero for every estimate.
        resetPoints();

        // If this returns false, the drift stays at the zero that resetPoints set.
        estimateDrift(start1, start2, phaseShift, lastInIndex, lastInTime);

        int inShift = phaseShift;
        if (inShift < 0)
            inShift = phaseShift;

        // Correction from the input ring buffer, skipped when the buffer no longer covers the window
        if (!(lastInTime - points[start1].time > 8.192e9)) {
            double mX = 0, mY = 0;
            points[start1].inputX = 0;
            points[start1].inputY = 0;
            for (int g = start1 + 1; g <= start2; g++) {
                for (long t = points[g-1].time; t < points[g].time; t += 1E6) {
                    int ringPos = (int)(lastInTime/1E6) - (int)(t/1E6) + inShift;
                    mX -= ringX[(lastInIndex - ringPos + 8192) % 8192] - driftX;
                    mY -= ringY[(lastInIndex - ringPos + 8192) % 8192] - driftY;
                }
                points[g].inputX = mX;
                points[g].inputY = mY;
            }
        }

        // Correction from the output ring buffer, integrated twice with the mean removed each time
        {
            // Clamping keeps first - 2 and last + 2 within the point array. For example, with 30
            // points and a window of 0 to 29, first is 2, last is 27, and the points used are 0 to
            // 29.
            int outShift = phaseShift;
            int first = Math.max(start1, 2);
            int last = Math.min(start2, pointCount - 3);

            if (last != first) {
                // The newest output slot's time in whole milliseconds; ringPos counts back from
                // it.
                int interStart = (int)(lastOutTime/1E6);
                if (outShift < 0)
                    outShift = phaseShift;

                // The millisecond span runs from two points before first to two points after last,
                // shifted by phaseShift. For example, times of 1000 ms and 1500 ms with shift 10
                // give slots 990 to 1490, so slots is 501.
                int firstMs = (int)(points[first - 2].time/1E6) - outShift;
                int lastMs = (int)(points[last + 2].time/1E6) - outShift;
                int slots = lastMs - firstMs + 1;

                double[] slotX = new double[slots];
                double[] slotY = new double[slots];
                double sumX = 0;
                double sumY = 0;
                int slotCount = 0;
                // phase rises from firstMs, so slotX[0] holds the oldest sample and the last slot
                // the newest.
                for (int phase = firstMs; phase <= lastMs; phase++) {
                    int ringPos = interStart - phase;
                    double tSlot = ring2X[((lastOutIndex - ringPos) + 8192) % 8192];
                    double eSlot = ring2Y[((lastOutIndex - ringPos) + 8192) % 8192];
                    slotX[slotCount] = tSlot;
                    slotY[slotCount] = eSlot;
                    sumX += tSlot;
                    sumY += eSlot;
                    slotCount++;
                }
                double meanX = sumX / slotCount;
                double meanY = sumY / slotCount;
                slotX[0] = -meanX;
                slotY[0] = -meanY;

                double[] posX = new double[slots];
                double[] posY = new double[slots];
                double sumPosX = 0;
                double sumPosY = 0;
                // First integration: a running sum of the mean-removed samples starting from 0.
                // For example, samples 2, 4, 6 with mean 4 give positions 0, 0, 2.
                for (int phase = 1; phase < slots; phase++) {
                    double valX = (slotX[phase] - meanX) + posX[phase - 1];
                    double valY = (slotY[phase] - meanY) + posY[phase - 1];
                    posX[phase] = valX;
                    posY[phase] = valY;
                    sumPosX += valX;
                    sumPosY += valY;
                }
                double meanPosX = sumPosX / slots;
                double meanPosY = sumPosY / slots;
                posX[0] = -meanPosX;
                posY[0] = -meanPosY;

                double[] valX1 = new double[slots];
                double[] valY1 = new double[slots];
                // Second integration, after removing the mean of the first. Continuing the
                // example, the mean is 2/3, so the values are 0, -0.667, 0.667.
                for (int phase = 1; phase < slots; phase++) {
                    valX1[phase] = (posX[phase] - meanPosX) + valX1[phase - 1];
                    valY1[phase] = (posY[phase] - meanPosY) + valY1[phase - 1];
                }

                // Assign these values back to the points by matching up their timestamps
                for (int c = first - 2; c <= last + 2; c++) {
                    // Points are ordered by frame, not time, so this index stays within 0 to slots
                    // - 1 only while their timestamps follow the same order as their frames.
                    points[c].outputX = -valX1[(int)(points[c].time/1E6) - outShift - firstMs];
                    points[c].outputY = -valY1[(int)(points[c].time/1E6) - outShift - firstMs];
                }
            }
        }

        // Smoothing term from the corrected positions of the points within two frames
        {
            // This averages the negated partial corrections of up to five array neighbours within
            // two frames. The point itself always qualifies, so neighbours is at least 1.
            for (int g = 0; g < pointCount; g++) {
                int frame = points[g].frame;
                int frameMin = frame - 2;
                int frameMax = frame + 2;
                int neighbours = 0;
                double calcX2 = 0;
                double calcY2 = 0;
                // Looks at the five array positions around g; the frame test leaves out any of
                // them more than two frames away.
                for (int h = g - 2; h <= g + 2; h++) {
                    if ((h >= 0) && (h < pointCount)) {
                        if ((points[h].frame >= frameMin) && (points[h].frame <= frameMax)) {
                            calcX2 -= points[h].x + points[h].inputX + points[h].outputX;
                            calcY2 -= points[h].y + points[h].inputY + points[h].outputY;
                            neighbours++;
                        }
                    }
                }
                // Adding this term to a point's corrected position gives its offset from the local
                // mean. For example, corrected positions 10, 12, 14 give the middle point smoothX
                // = -12 and an adjusted value of 0.
                points[g].smoothX = calcX2 / neighbours;
                points[g].smoothY = calcY2 / neighbours;
            }
        }

        // The two points at each end of the window are left out of centring, outlier removal and
        // the fits.
        start1 += 2;
        start2 -= 2;

        // Centre of every point in the range, before any are excluded.
        computeCenter(start1, start2);

        // Exclude the points furthest from the center
        int maxExcluded = 8;
        // dists is indexed by point number, so the search below reads it directly for each point.
        double cenX = centerX;
        double cenY = centerY;
        double[] dists = new double[256];
        for (int p = start1; p <= start2; p++) {
            if (p != 0)
                dists[p] = Math.pow(points[p].x + points[p].inputX + points[p].outputX + points[p].smoothX - cenX, 2) +
                           Math.pow(points[p].y + points[p].inputY + points[p].outputY + points[p].smoothY - cenY, 2);
        }

        for (int r = 0; r < maxExcluded; r++) {
            // Double.MIN_VALUE is the smallest positive double, so points at zero distance are
            // never picked. At most maxExcluded points are excluded.
            double maxRow = Double.MIN_VALUE;
            int farthest = -1;
            for (int c = start1; c <= start2; c++) {
                if (c == 0)
                    continue;
                if (points[c].excluded)
                    continue;
                if (dists[c] > maxRow) {
                    maxRow = dists[c];
                    farthest = c;
                }
            }
            // When every remaining distance is zero, no point is found and this round excludes
            // nothing.
            if (farthest != -1)
                points[farthest].excluded = true;
        }

        // Recomputed so the fits are taken about the centre of the points that remain.
        computeCenter(start1, start2);

        double[] fitResults;
        double[] best;
        double bestShift;
        double bestShiftVal;
        if (pointCount < 2) {
            return null;
        } else {
            // Fit at eight projection directions, keep the strongest fit and sum all of them
            projectResiduals(start1, start2, 0);
            fitResults = fitSinusoid(start1, start2, 0);
            // Every direction fits the same points, so fewer than three here means none can fit.
            if (fitResults == null)
                return null;
            // Each fitSinusoid call returns a new array, so best keeps the strongest fit's own
            // result.
            best = fitResults;

            // sumR adds the amplitudes, while sumX and sumY add each fit as a vector at its phase.
            double sumR = 0 + fitResults[0];
            double sumX = 0 + fitResults[0] * Math.cos(fitResults[1]);
            double sumY = 0 + fitResults[0] * Math.sin(fitResults[1]);

            // The window and exclusion flags do not change between the eight fits, so every
            // averageMagnitude call here gives this same value.
            double meanR = averageMagnitude(start1, start2);
            bestShift = 0;
            // rms tracks the largest amplitude so far and bestShiftVal the smallest.
            double rms = fitResults[0];
            double[] angles = fitAngles;
            double[] values = fitValues;
            bestShiftVal = fitResults[0];

            // Directions step by PI/8 across half a turn, because the opposite direction only
            // negates every projection.
            projectResiduals(start1, start2, Math.PI * 2 / 16 * 1);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 1);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                // The strict comparison keeps the earlier direction when amplitudes tie.
                if (fitResults[0] > rms) {
                    bestShift = Math.PI * 2 / 16 * 1;
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    best = fitResults;
                    meanR = thisMeanR;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            projectResiduals(start1, start2, Math.PI * 2 / 16 * 2);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 2);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                if (fitResults[0] > rms) {
                    bestShift = Math.PI * 2 / 16 * 2;
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    best = fitResults;
                    meanR = thisMeanR;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            projectResiduals(start1, start2, Math.PI * 2 / 16 * 3);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 3);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                if (fitResults[0] > rms) {
                    bestShift = Math.PI * 2 / 16 * 3;
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    best = fitResults;
                    meanR = thisMeanR;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            projectResiduals(start1, start2, Math.PI * 2 / 16 * 4);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 4);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                if (fitResults[0] > rms) {
                    bestShift = Math.PI * 2 / 16 * 4;
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    best = fitResults;
                    meanR = thisMeanR;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            projectResiduals(start1, start2, Math.PI * 2 / 16 * 5);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 5);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                if (fitResults[0] > rms) {
                    bestShift = Math.PI * 2 / 16 * 5;
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    best = fitResults;
                    meanR = thisMeanR;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            projectResiduals(start1, start2, Math.PI * 2 / 16 * 6);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 6);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                if (fitResults[0] > rms) {
                    bestShift = Math.PI * 2 / 16 * 6;
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    best = fitResults;
                    meanR = thisMeanR;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            projectResiduals(start1, start2, Math.PI * 2 / 16 * 7);
            fitResults = fitSinusoid(start1, start2, Math.PI * 2 / 16 * 7);

            sumR += fitResults[0];
            sumX += fitResults[0] * Math.cos(fitResults[1]);
            sumY += fitResults[0] * Math.sin(fitResults[1]);

            {
                double thisMeanR = averageMagnitude(start1, start2);
                if (fitResults[0] > rms) {
                    rms = fitResults[0];
                    angles = fitAngles;
                    values = fitValues;
                    bestShift = Math.PI * 2 / 16 * 7;
                    meanR = thisMeanR;
                    best = fitResults;
                }
                if (fitResults[0] < bestShiftVal)
                    bestShiftVal = fitResults[0];
            }

            // Slot 1 comes from atan2 and lies in (-PI, PI], unlike the [0, 2*PI) phase of a
            // single fit. Slot 2 keeps the R squared of the strongest fit.
            best[0] = sumR / 8;
            best[1] = Math.atan2(sumY, sumX);

            // Leaves the fit data of the strongest direction in place, not that of the last one
            // tried.
            fitAngles = angles;
            fitValues = values;

            best[3] = bestShift;
            best[4] = angularRate;
            best[5] = bestShiftVal;
            best[6] = rms;
            best[7] = meanR;

            return best;
        }

    }

    public final PhaseAnalyzer copy() {
        PhaseAnalyzer result;
        TachoSample tp;
        TachoSample tp1;
        try {
            // super.clone copies every field, so the copy shares the ring buffer arrays and fit
            // arrays with this object.
            result = (PhaseAnalyzer) super.clone();
            // Only the raw sample values are copied into new samples; phase, corrections,
            // projection and exclusion flags are not carried over.
            result.points = new TachoSample[256];
            for (int c = 0; c < result.pointCount; c++) {
                tp = points[c];
                tp1 = new TachoSample();
                tp1.frame = tp.frame;
                tp1.hasAngle = tp.hasAngle;
                tp1.time = tp.time;
                tp1.x = tp.x;
                tp1.y = tp.y;
                tp1.area = tp.area;
                tp1.angleX = tp.angleX;
                tp1.angleY = tp.angleY;
                tp1.angle = tp.angle;
                result.points[c] = tp1;
            }
        }
        catch(CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the catch only
            // makes the result null if it did.
            result = null;
        }
        return result;
    }

    /**
     * Delegates to copy, so clone and copy give the same copy of the points.
     */
    @Override
    public final Object clone() {
        return copy();
    }

}
