/*
 * Robolectric unit tests pin down the app's pure rules one at a time: clip placement geometry,
 * slot storage, the balance result and its messages, dark-disc and ring-peak detection on
 * synthetic frames, PhaseAnalyzer sample gating, FramePool bookkeeping, DonutProgress clamping,
 * gyro resampling, and resets of the processor's point window. Inputs are built in the test
 * itself: crop draws a disc, balance fills slots and presses both buttons. Private fields such as
 * balanceResult and progress are read through ReflectionHelpers, so renaming them breaks these
 * tests only at run time. Activities and cameras come ready-made from AppStart and MeasuringTest.
 */
package com.nortarix.fanbalancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void buildPatternPlacesOneOrTwoBlades() {
        // Six blades always take one blade; index 0 wraps to the blade count.
        double[][] one = PatternGeometry.buildPattern(6, 5, 0.5);
        // Rows read {blade, distance, clips, angle}, with angle (blade − 1)·2π/n, so blade 6 of 6
        // sits at 5π/3.
        assertArrayEquals(new double[] {6, 0.5, 1, 5 * Math.PI / 3}, one[0], 1e-12);
        // A single-blade placement leaves the second row null.
        assertNull(one[1]);
        // Position 6 on four blades also wraps, to blade 4 at (4 − 1)·π/2 = 3π/2.
        assertEquals(4, PatternGeometry.buildPattern(4, 6, 0.5)[0][0], 0);
        assertEquals(3 * Math.PI / 2, PatternGeometry.buildPattern(4, 6, 0.5)[0][3], 1e-12);
        // One clip up to and including 1.0, then two clips at half the distance.
        assertArrayEquals(new double[] {1.0, 1}, Arrays.copyOfRange(PatternGeometry.buildPattern(5, 2, 1.0)[0], 1, 3), 0);
        // Worked: 1.4 exceeds 1.0, so two clips of 0.7 each; copyOfRange(…, 1, 3) compares only
        // distance and clip count.
        assertArrayEquals(new double[] {0.7, 2}, Arrays.copyOfRange(PatternGeometry.buildPattern(5, 2, 1.4)[0], 1, 3), 1e-12);
        // Up to five blades an odd position lies between two blades, which share the load.
        double[][] two = PatternGeometry.buildPattern(5, 9, 0.5);
        // Each neighbour sits π/5 off the odd position, so each carries 0.5 / (2·cos(π/5)) ≈ 0.309
        // and the pair sums back to 0.5 along the target direction.
        double shared = 0.5 / (2 * Math.cos(Math.PI / 5));
        // Position 9 on five blades lands between blade 5 (8π/5) and blade 1 (angle 0).
        assertArrayEquals(new double[] {5, shared, 1, 8 * Math.PI / 5}, two[0], 1e-12);
        assertArrayEquals(new double[] {1, shared, 1, 0}, two[1], 1e-12);
        // With 3.0 the shared load is 3 / 1.618 ≈ 1.85, above 1.0, so the second blade also takes
        // two clips.
        assertEquals(2, PatternGeometry.buildPattern(5, 9, 3.0)[1][2], 0);
    }

    @Test
    public void slotsAndCompletenessFollowTheBladeCount() {
        PatternGeometry model = new PatternGeometry();
        double[] values = {1, 2};
        // Indices 8 and −1 are dropped without an exception, so no slot is set yet.
        model.setSlot(8, values);
        model.setSlot(-1, values);
        assertFalse(model.hasAnySlot());
        model.setSlot(0, values);
        // Changing the caller's array afterwards leaves slot 0 at 1, so setSlot keeps its own
        // copy.
        values[0] = 9;
        assertEquals(1, model.slots[0][0], 0);
        assertTrue(model.hasAnySlot());
        // Each pair is {mode, highest slot needed}: mode 3 needs slots 1 to 6, every other mode
        // one slot per blade.
        int[][] needed = {{3, 6}, {4, 4}, {5, 5}, {6, 6}, {7, 7}};
        for (int[] pair : needed) {
            model.mode = pair[0];
            // Clears every slot, slot 0 included, so each mode starts empty.
            Arrays.fill(model.slots, null);
            for (int i = 1; i < pair[1]; i++) model.setSlot(i, values);
            assertFalse("mode " + pair[0], model.isComplete());
            model.setSlot(pair[1], values);
            assertTrue("mode " + pair[0], model.isComplete());
        }
    }

    /**
     * Stores one slot per radius as {radius, angle, 0, 0, 0} in slots 1..n, runs the minor and
     * then the blade balance handler, and returns MainActivity's private balanceResult.
     */
    private static double[] balance(MainActivity main, int mode, double[] radii, double... deviations) {
        Arrays.fill(main.fanModel.slots, null);
        main.fanModel.mode = mode;
        for (int i = 0; i < radii.length; i++) {
            // Angles are evenly spaced plus an optional deviation; missing deviations count as 0,
            // so four radii give 0, π/2, π and 3π/2.
            double angle = i * 2 * Math.PI / radii.length + (i < deviations.length ? deviations[i] : 0);
            main.fanModel.setSlot(i + 1, new double[] {radii[i], angle, 0, 0, 0});
        }
        main.btnMinorBalanceClicked(null);
        main.btnBladeBalanceClicked(null);
        double[] result = ReflectionHelpers.getField(main, "balanceResult");
        // A repeat shows the repeat message instead of the run-the-fan one.
        assertEquals(result[7] > 0.5, main.findViewById(R.id.textRepeat).getVisibility() == View.VISIBLE);
        assertEquals(result[7] > 0.5, main.findViewById(R.id.textRunFan).getVisibility() == View.GONE);
        return result;
    }

    @Test
    public void balanceSplitsByBladeCountAndAsksForRepeatWhenLarge() {
        MainActivity main = AppStart.launch();
        // Evenly spaced angles fit no slope: the magnitude falls back to 2.05, a repeat. Four
        // blades: a larger wobble on blade 3 puts one clip at the end of blade 1.
        assertArrayEquals(new double[] {1, 1, 1, 1, 4, 0, 0, 1}, balance(main, 4, new double[] {1, 1, 2, 1}), 1e-9);
        // Five blades: the direction lies between blades 5 and 1, one clip each at the end.
        assertArrayEquals(new double[] {2, 5, 1, 1, 1, 1, 1, 1}, balance(main, 5, new double[] {1, 1, 2, 1, 1}), 1e-9);
        // A small imbalance found by the shape search: four blades load one blade, one clip.
        assertArrayEquals(new double[] {1, 1, 0.31, 1, 4, 0, 0, 0},
                balance(main, 4, new double[] {1, 1, 2, 1}, 0, 0.3, 0, -0.3), 1e-9);
        // Three blades: both parts below 0.25 go on two blades, the larger first.
        double[] three = balance(main, 3, new double[] {1, 1, 1, 1, 2, 2});
        // Three blades use six slots; the parts 0.1/√3·2 ≈ 0.115 and 0.1/√3 ≈ 0.058 go on blades 2
        // and 1, one clip each, with no repeat.
        assertArrayEquals(new double[] {2, 2, 0.1 / Math.sqrt(3) * 2, 1, 1, 0.1 / Math.sqrt(3), 1, 0}, three, 1e-6);
        // Six blades snap to one blade.
        assertArrayEquals(new double[] {1, 6, 0.77, 1, 0, 0, 0, 0},
                balance(main, 6, new double[] {1, 1, 2, 1, 1, 1}, 0, 1.0, 0.5, 0, -0.5, -1.0), 1e-9);
    }

    /** A 360x360 crop with a dark disc of the given radius at (cx, cy). */
    private static byte[] crop(double cx, double cy, double radius) {
        // One byte per pixel: background 200, disc 30; the test against radius² includes the rim
        // pixels.
        byte[] crop = new byte[360 * 360];
        Arrays.fill(crop, (byte) 200);
        for (int y = 0; y < 360; y++) {
            for (int x = 0; x < 360; x++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius) crop[y * 360 + x] = 30;
            }
        }
        return crop;
    }

    @Test
    public void fanLocatorFindsDarkDiscAndRejectsWrongSizesAndCutDiscs() {
        FanLocator locator = new FanLocator();
        byte[] disc = crop(190, 170, 20);
        double[] found = locator.locateFan(disc, disc);
        assertNotNull(found);
        // Results are in full-frame pixels: crop x is offset by 780 and y by 360, placing the
        // 360-pixel crop at the centre of a 1920×1080 frame, so (190, 170) reports (970, 530).
        assertEquals(780 + 190, found[0], 0.5);
        assertEquals(360 + 170, found[1], 0.5);
        // found[2] is the blob's pixel count: a radius-20 disc holds about π·400 ≈ 1257 pixels,
        // allowed off by 60.
        assertEquals(Math.PI * 400, found[2], 60);
        // Radius 6 (≈113 pixels) and radius 30 (≈2827) are refused, and so is a radius-20 disc
        // centred at x = 40.
        assertNull(locator.locateFan(crop(180, 180, 6), crop(180, 180, 6)));
        assertNull(locator.locateFan(crop(180, 180, 30), crop(180, 180, 30)));
        assertNull(locator.locateFan(crop(40, 180, 20), crop(40, 180, 20)));
        // A hook above or below the disc: a bar at its right side, then a run back leftwards
        // that joins the blob only at its right end. The whole hook counts.
        for (int side : new int[] {-1, 1}) {
            // Side −1 puts the disc 12 rows above centre with the hook above it; side 1 mirrors it
            // below.
            int cy = 180 + side * 12;
            byte[] hooked = crop(192, cy, 18);
            // A two-pixel bar at x 203–204 from 14 to 24 rows off the disc centre; at 14 rows the
            // disc reaches x ≈ 203.3, so the bar joins it there.
            for (int k = 14; k <= 24; k++) hooked[(cy + side * k) * 360 + 203] = hooked[(cy + side * k) * 360 + 204] = 30;
            for (int x = 194; x < 203; x++) hooked[(cy + side * 24) * 360 + x] = 30;
            int dark = 0;
            // The expected size counts every dark pixel, disc and hook together, so no part of the
            // hook may be dropped.
            for (byte b : hooked) if (b == 30) dark++;
            assertEquals("side " + side, dark, locator.locateFan(hooked, hooked)[2], 0);
        }
    }

    @Test
    public void ringPeakDetectorFindsLowSpotInTheRingAndNothingOnFlatFrame() {
        RingPeakDetector detector = new RingPeakDetector();
        // 1036800 is 1920·1080/2, the size of the interleaved VU plane of an NV21 frame; flat 128
        // has no low spot, hence null.
        byte[] flat = new byte[1036800];
        Arrays.fill(flat, (byte) 128);
        assertNull(detector.findPeaks(flat));
        double theta = Math.PI / 3;
        // Only the VU plane after the 1920·1080 luma bytes is passed, matching the flat frame's
        // length.
        byte[] frame = Arrays.copyOfRange(MeasuringTest.frame(theta, 960, 540), 1920 * 1080, 1920 * 1080 * 3 / 2);
        float[] peaks = detector.findPeaks(frame);
        assertNotNull(peaks);
        // The peak comes back as an (x, y) vector: its angle must match π/3 within 0.1 rad and its
        // length be about 25.
        assertEquals(theta, Math.atan2(peaks[1], peaks[0]), 0.1);
        assertEquals(25, Math.hypot(peaks[0], peaks[1]), 1.5);
    }

    @Test
    public void phaseAnalyzerRejectsUnusableSamplesAndEstimatesOnlyFromTwentyPoints() {
        PhaseAnalyzer analyzer = new PhaseAnalyzer();
        // With the flag argument false the sample is refused; the same sample with it true is
        // kept.
        assertFalse(analyzer.addSample(5, 1000L, 960, 540, 1200, false, 0, 0));
        assertTrue(analyzer.addSample(5, 1000L, 960, 540, 1200, true, 1, 0));
        // A lower frame number and earlier time than the last accepted sample are refused.
        assertFalse(analyzer.addSample(4, 900L, 960, 540, 1200, true, 1, 0));
        for (int n = 6; n < 24; n++) {
            double theta = n * 0.6;
            assertTrue(analyzer.addSample(n, n * 33_333_333L, 960, 540, 1200, true, Math.cos(theta), Math.sin(theta)));
        }
        // Frames 5 to 23 make 1 + 18 = 19 accepted points.
        assertEquals(19, analyzer.pointCount);
        // Nineteen points are one short of twenty, so no estimate is returned.
        assertNull(analyzer.estimate(0, 500_000_000L));
        // A wobbling run over 3 s: a window of a few points leaves fewer than three to fit once
        // its ends are trimmed and its farthest points excluded.
        PhaseAnalyzer wobbling = new PhaseAnalyzer();
        for (int n = 5; n < 110; n++) {
            double theta = n * 0.6;
            // The hub circles 5 px around (960, 540) in step with the phase angle.
            wobbling.addSample(n, n * 33_333_333L, 960 + 5 * Math.cos(theta), 540 + 5 * Math.sin(theta), 1200, true, Math.cos(theta), Math.sin(theta));
        }
        assertNull(wobbling.estimate(0, 500_000_000L));
    }

    @Test
    public void framePoolHandsOutFirstFreeSlotAndRefusesForeignOrRepeatedRelease() {
        FramePool pool = new FramePool();
        FrameBuffers first = pool.acquire();
        assertSame(pool.frames[0], first);
        // acquire hands out frames[0] to frames[3] in order, then null once all four are out.
        for (int i = 1; i < 4; i++) assertSame(pool.frames[i], pool.acquire());
        assertNull(pool.acquire());
        // A buffer from outside the pool and a second release of frames[2] both return false.
        assertFalse(pool.release(new FrameBuffers()));
        assertTrue(pool.release(pool.frames[2]));
        assertFalse(pool.release(pool.frames[2]));
        // Slot 2 is now the first free one, so the next acquire returns it.
        assertSame(pool.frames[2], pool.acquire());
    }

    @Test
    public void donutProgressClampsItsValues() {
        DonutProgress donut = new DonutProgress(RuntimeEnvironment.getApplication());
        // Even with max 0 progress stays within 0 to 5000: 9000 becomes 5000 and −3 becomes 0.
        donut.setMax(0);
        donut.setProgress(9000);
        assertEquals(5000, (int) ReflectionHelpers.getField(donut, "progress"));
        donut.setProgress(-3);
        assertEquals(0, (int) ReflectionHelpers.getField(donut, "progress"));
        // A percentage of 150 hits the same 5000 ceiling.
        donut.setPercentCalc(150);
        assertEquals(5000, (int) ReflectionHelpers.getField(donut, "progress"));
        donut.setAccuracyPhaseShift(-0.5);
        assertEquals(0, (int) ReflectionHelpers.getField(donut, "progress"));
        // A phase shift of 0.5 gives 2500; negatives give 0.
        donut.setAccuracyPhaseShift(0.5);
        assertEquals(2500, (int) ReflectionHelpers.getField(donut, "progress"));
    }

    @Test
    public void sensorListenerResamplesIntoMillisecondSlotsAndOnlyResetsAfterGap() {
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Android's type 16 is TYPE_GYROSCOPE_UNCALIBRATED and 10 is TYPE_LINEAR_ACCELERATION.
        Sensor gyro = ShadowSensor.newInstance(16);
        shadowOf(manager).addSensor(gyro);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(10));
        SensorListener listener = new SensorListener(RuntimeEnvironment.getApplication());
        listener.analyzer = new PhaseAnalyzer();
        // Different factors per axis show which axis each ring value came from.
        listener.analyzer.pixelsPerMilliradianX = 2;
        listener.analyzer.pixelsPerMilliradianY = 3;
        listener.startListening();
        PhaseAnalyzer target = listener.analyzer;
        long t = 1_000_000_000L;
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(t).setValues(new float[] {1f, 1f, 0f}).build());
        // The first event only sets the start time and index 0; the ring stays empty.
        assertEquals(t, target.inTime);
        assertEquals(0, target.inIndex);
        assertEquals(0, target.ringX[0], 0);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(t + 35_000_000L).setValues(new float[] {1f, 1f, 0f}).build());
        // After 35 ms slots 0 to 39 are filled: ringX[39] holds 2 and ringY[0] holds −3, the y
        // value with its sign reversed, while slot 40 stays empty.
        assertEquals(40, target.inIndex);
        assertEquals(2, target.ringX[39], 0);
        assertEquals(-3, target.ringY[0], 0);
        assertEquals(0, target.ringX[40], 0);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(t + 600_000_000L).setValues(new float[] {5f, 5f, 0f}).build());
        assertEquals(40, target.inIndex);
        assertEquals(t + 600_000_000L, target.inTime);
        assertEquals(0, target.ringX[40], 0);
    }

    @Test
    public void onFanFoundJumpResetsTheRunAndInStateTwoCostsIt() {
        MainActivity main = MeasuringTest.bladeOneCamera();
        FanCameraPreview cam = MeasuringTest.openCamera(main);
        FanProcessor processor = cam.processor;
        // Four capture starts give frames 0 to 3 timestamps 33.3 ms apart.
        for (int n = 0; n < 4; n++) cam.captureCallback.onCaptureStarted(null, null, 1_000_000_000L + n * 33_333_333L, n);
        processor.onFanFound(0, true, 1, 0, true, 960, 540, 1200);
        processor.onFanFound(1, true, 0, 1, true, 970, 540, 1200);
        assertEquals(2, processor.window.pointCount);
        // In state 2 the hub jumping 50 px, from x 970 to 1020, clears the window and returns the
        // state to 1.
        processor.state = 2;
        processor.onFanFound(2, true, -1, 0, true, 1020, 540, 1200);
        assertEquals(0, processor.window.pointCount);
        assertEquals(1, processor.state);
        // A frame without the hub also breaks the run.
        processor.onFanFound(3, true, 0, -1, true, 1020, 540, 1200);
        processor.onFanFound(3, false, 0, 0, false, 0, 0, 0);
        assertEquals(0, processor.window.pointCount);
    }
}
