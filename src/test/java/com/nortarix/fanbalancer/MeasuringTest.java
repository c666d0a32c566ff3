/*
 * Feeds synthetic 1920 × 1080 YUV frames and matching sensor events through FanCameraPreview's
 * capture callback and processor, then checks what MainActivity shows and stores. surfaceReady
 * makes the SurfaceHolder callbacks that Robolectric never makes, and openCamera then drains the
 * preview's background looper so that the camera opens. film steps the frames one at a time, and
 * waitFor spins the main looper until the worker threads have caught up, so results posted back
 * reach the views before any assertion.
 */
package com.nortarix.fanbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.renderscript.RenderScriptStandIn;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J10 and J12: frames of a spinning fan through the whole measuring pipeline. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {
    /**
     * Size of the luma plane. A frame adds half as many chroma bytes after it.
     */
    private static final int LUMA = 1920 * 1080;

    /** Plays the surface callbacks that Robolectric's SurfaceView never makes, and the camera's open. */
    static FanCameraPreview openCamera(MainActivity main) {
        FanCameraPreview cam = main.cameraView;
        surfaceReady(cam);
        HandlerThread background = ReflectionHelpers.getField(cam, "backgroundThread");
        shadowOf(background.getLooper()).idle();
        shadowOf(background.getLooper()).idle();
        return cam;
    }

    /** The surface callbacks only; the camera opens on the preview's background thread. */
    static void surfaceReady(FanCameraPreview cam) {
        SurfaceHolder holder = cam.getHolder();
        cam.surfaceCreated(holder);
        cam.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        cam.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
    }

    static MainActivity cameraScreenWithPermission() {
        MainActivity main = AppStart.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return main;
    }

    /** The camera screen of blade 1, reached through the blade list, with the camera allowed. */
    static MainActivity bladeOneCamera() {
        MainActivity main = cameraScreenWithPermission();
        main.findViewById(R.id.btnMinorBalance).performClick();
        main.findViewById(R.id.blade1item).performClick();
        return main;
    }

    /** A frame: a dark hub disc (radius 20) and a low-V blade marker 400 px out at angle theta. */
    static byte[] frame(double theta, double hubX, double hubY) {
        // The luma is filled at 200 and the chroma at a neutral 128, so only the two drawn marks
        // stand out.
        byte[] f = new byte[LUMA * 3 / 2];
        Arrays.fill(f, 0, LUMA, (byte) 200);
        Arrays.fill(f, LUMA, f.length, (byte) 128);
        // The hub is a disc of radius 20 (20² = 400) with luma 30, drawn in full-resolution
        // pixels; the ±22 loop bounds cover it.
        for (int y = (int) hubY - 22; y <= hubY + 22; y++) {
            for (int x = (int) hubX - 22; x <= hubX + 22; x++) {
                if ((x - hubX) * (x - hubX) + (y - hubY) * (y - hubY) <= 400) f[y * 1920 + x] = 30;
            }
        }
        // The blade mark lives in the half-resolution chroma plane, so the full-frame point 400 px
        // from the centre (960, 540) is halved: θ = 0 gives (680, 270). It stays centred on the
        // frame even when the hub is moved.
        double mx = (960 + 400 * Math.cos(theta)) / 2;
        double my = (540 - 400 * Math.sin(theta)) / 2;
        for (int y = (int) my - 12; y <= my + 12; y++) {
            for (int x = (int) mx - 12; x <= mx + 12; x++) {
                // Each chroma row is 1920 bytes holding interleaved pairs, and byte 2x of a pair
                // is set to 20 inside a radius of 12 (12² = 144).
                if ((x - mx) * (x - mx) + (y - my) * (y - my) <= 144) f[LUMA + y * 1920 + 2 * x] = 20;
            }
        }
        return f;
    }

    /**
     * Films 200 frames (6.7 s at 30 fps, 3 turns a second) with sensor events in the same clock.
     * A wobbling hub moves 3 px on a circle once per turn; otherwise it jitters at random.
     */
    static void film(MainActivity main, FanCameraPreview cam, boolean wobbling, Runnable atFrame100) {
        SensorManager sensors = main.getSystemService(SensorManager.class);
        Random random = new Random(7);
        for (int n = 0; n < 200; n++) {
            // Timestamps start at 1 s and step 33,333,333 ns, so 30 fps. At 3 turns a second that
            // is 10 frames a turn, 36° a frame, and frame 5 sits at θ = π.
            long ts = 1_000_000_000L + n * 33_333_333L;
            double theta = 2 * Math.PI * 3 * n / 30.0;
            // Both sensors read zero at the frame's own timestamp, so the phone stays still on the
            // same clock as the camera.
            for (int type : new int[] {16, 10}) {
                Sensor sensor = sensors.getDefaultSensor(type);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setTimestamp(ts).setValues(new float[] {0f, 0f, 0f}).build());
            }
            // The wobble traces a 3 px circle once per turn. Otherwise dx and dy are whole numbers
            // from -3 to 3, drawn from a seeded Random so that every run is the same.
            double dx = wobbling ? 3 * Math.cos(theta) : random.nextInt(7) - 3;
            double dy = wobbling ? 3 * Math.sin(theta) : random.nextInt(7) - 3;
            // The capture start gives the processor the timestamp and frame number before the
            // frame's bytes arrive.
            cam.captureCallback.onCaptureStarted(null, null, ts, n);
            RenderScriptStandIn.receiveFrame(cam.processor.inputAllocation, frame(theta, 960 + dx, 540 + dy));
            final int frameNumber = n;
            // The next frame waits until the processor has counted this one and more than two pool
            // permits are free again, so frames are not fed faster than they are analysed.
            waitFor(() -> FanProcessor.frameCounter.get() >= frameNumber && cam.processor.pool.permits.availablePermits() > 2);
            if (n == 100) atFrame100.run();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Allows 60 s of wall time, idling the main looper each millisecond so that results posted
        // by worker threads get delivered. The last idle runs whatever the thread that met the
        // condition posted.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static int donutProgress(MainActivity main) {
        return ReflectionHelpers.getField(main.findViewById(R.id.donut_progress), "progress");
    }

    @Test
    public void measuringBladeStoresSlotShowsGoodDataAndNextOpensBlade2() {
        MainActivity main = bladeOneCamera();
        FanCameraPreview cam = openCamera(main);
        AlertDialog placeClip = ShadowAlertDialog.getLatestAlertDialog();
        int[] trackingAt100 = new int[1];
        // Records the ring's progress at frame 100, then waits for the result dialog that replaces
        // the clip dialog.
        film(main, cam, true, () -> trackingAt100[0] = donutProgress(main));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != placeClip);

        // The ring counted tracking time (ms past the first second) while frames came in.
        assertTrue("tracking time " + trackingAt100[0], trackingAt100[0] > 1500);
        assertEquals(2, (int) ReflectionHelpers.getField(main.findViewById(R.id.donut_progress), "mode"));
        double[] slot = main.fanModel.slots[1];
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Good data", shadowOf(dialog).getTitle().toString());
        // The dialog shows slot[0] to one decimal and the accuracy as a whole percentage.
        assertEquals(String.format(Locale.ENGLISH, "%.1f", slot[0]),
                ((TextView) dialog.findViewById(R.id.textShowWobbleStrength)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.textShowAccuracy)).getText().toString().matches("\\d+%"));
        assertTrue("wobble strength " + slot[0], slot[0] > 20 && slot[0] < 200);

        // Accepting moves on to blade 2, and the camera icon shows blade 2 of the default five.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, main.bladeSelection);
        assertEquals(R.drawable.cam_fan5_blue2,
                shadowOf(((android.widget.ImageView) main.findViewById(R.id.imgCamFanIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hubThatDoesNotWobbleWithTheTurnIsRejectedAndTrackingStartsOver() {
        MainActivity main = bladeOneCamera();
        FanCameraPreview cam = openCamera(main);
        film(main, cam, false, () -> { });
        // Without a wobble in step with the turn, the processor leaves state 3 and returns to 1
        // with its window emptied and no slot stored.
        waitFor(() -> cam.processor.state != 3);
        // The analysis ran (the ring shows its progress), then tracking started over.
        assertEquals(1, (int) ReflectionHelpers.getField(main.findViewById(R.id.donut_progress), "mode"));
        assertEquals(1, cam.processor.state);
        assertEquals(0, cam.processor.window.pointCount);
        assertFalse(main.fanModel.hasAnySlot());
    }

    @Test
    public void wobbleTrackingEndsInResultThatSurvivesPauseAndResetStartsOver() {
        MainActivity main = cameraScreenWithPermission();
        main.findViewById(R.id.btnMajorBalance).performClick();
        // A reset before the camera is set up does nothing.
        main.findViewById(R.id.btnCamReset).performClick();
        FanCameraPreview cam = openCamera(main);
        film(main, cam, true, () -> { });
        waitFor(() -> cam.processor.state == 5);
        TextView wobble = main.findViewById(R.id.camWobbleSizeTextView);
        String shown = wobble.getText().toString();
        assertTrue(shown, shown.startsWith("Wobble strength: "));
        assertFalse(main.fanModel.hasAnySlot());

        // After pause and resume, the new preview's processor is still in state 5, and the same
        // wobble text returns.
        main.onPause();
        main.onResume();
        FanCameraPreview again = openCamera(main);
        assertTrue(again != cam);
        assertEquals(5, again.processor.state);
        waitFor(() -> shown.equals(((TextView) main.findViewById(R.id.camWobbleSizeTextView)).getText().toString()));

        // Reset returns the processor to state 1 and clears the wobble text.
        main.findViewById(R.id.btnCamReset).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, again.processor.state);
        assertEquals("", ((TextView) main.findViewById(R.id.camWobbleSizeTextView)).getText().toString());
    }
}
