/*
 * Shows a camera2 preview and feeds the same frames to a FanProcessor. The first surfaceChanged
 * after surfaceCreated reads the camera characteristics, picks a frame-rate range, derives field
 * of view from the focal length, builds the processor, zeroes and scales its PhaseAnalyzer, starts
 * sensors and restores any saved state. A later surfaceChanged opens the camera on a background
 * handler thread. Opening creates a session over the holder surface and the processor's input
 * allocation, and updateRequest repeats one preview request at both. Each capture start writes
 * clocks into 128-slot rings handed to the processor, and surfaceDestroyed tears everything down.
 */
package com.nortarix.fanbalancer;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class FanCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private CameraManager cameraManager;
    private String cameraId;
    private int focalLength;
    /**
     * Static, so each new instance overwrites it, and the listener of the most recently
     * constructed preview is the one configure is called on.
     */
    private static FanView listener;
    private int rotation;
    private boolean frontFacing;
    private boolean limitedHardware;
    private boolean openRequested;
    private boolean configured;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    FanProcessor processor;
    private SurfaceView preview;
    private int previewWidth;
    private int previewHeight;
    private Size previewSize;
    private Range<Integer> fpsRange;
    /**
     * This value and torchOn are kept in fields so settings made before a session exists are
     * applied when onConfigured issues the first request through updateRequest.
     */
    private int exposureCompensation = 0;
    private boolean torchOn = false;
    /**
     * Read only during configuration in surfaceChanged, where a non-null array is passed to
     * processor.restore, so it must be set before that call to take effect.
     */
    double[] savedState;
    private Context context;

    /**
     * Does nothing until a processor is configured, whose context must be a MainActivity. Tracker
     * reset and sensor restart happen under the tracker's lock; state returns to 1 only after
     * results and status are refreshed.
     */
    public final void resetTracking() {
        // Reads the field once so every step acts on the same processor even if surfaceChanged
        // replaces it in the meantime.
        FanProcessor current = processor;
        if (current == null) {
            return;
        }
        synchronized (current.window) {
            current.window.reset();
            current.sensors.startListening();
        }
        current.angle = 0.0;
        current.balance = 0.0;
        current.overlay.setDrawCirclesVPMode(true);
        ((MainActivity) current.context).clearWobbleText();
        ((MainActivity) current.context).invalidatePreview();
        current.state = 1;
    }

    /**
     * Returns null until the processor exists and its state is at least 5. Otherwise it builds a
     * new array of eight values: state plus 0.5 (state 5 gives 5.5), a constant 0.0, balance, gap,
     * speed, angle, then mirrored and inverted, each stored as 1.5 for true and 0.0 for false.
     */
    public final double[] getInstanceState() {
        if (processor == null || processor.state < 5) {
            return null;
        }
        return new double[]{
              processor.state + 0.5,
              0.0,
              processor.balance,
              processor.gap,
              processor.speed,
              processor.angle,
              processor.mirrored ? 1.5 : 0.0,
              processor.inverted ? 1.5 : 0.0
        };
    }

    /**
     * Applies at once only while a device is open, and even then updateRequest does nothing until
     * the session is configured, at which point onConfigured picks up the stored value.
     */
    public final void setExposureCompensation(int value) {
        exposureCompensation = value;
        if (cameraDevice != null) {
            updateRequest();
        }
    }

    /**
     * The flag becomes FLASH_MODE_TORCH or FLASH_MODE_OFF in every request built afterwards.
     */
    public final void setTorch(boolean on) {
        torchOn = on;
        if (cameraDevice != null) {
            updateRequest();
        }
    }

    /**
     * Replaces the session's repeating request with a fresh preview request built from the current
     * fpsRange, exposure compensation and torch flag. Returns false without acting when the
     * holder, device or session is missing, false if building or submitting throws
     * CameraAccessException, and true once the request is submitted.
     */
    private boolean updateRequest() {
        SurfaceHolder holder = getHolder();
        if (holder == null || cameraDevice == null || captureSession == null) {
            return false;
        }

        try {
            // Every call starts again from the preview template, so nothing from an earlier
            // request carries over and every control has to be set here.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
            if (torchOn) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
            // Both targets must be surfaces the session was created with in onOpened, because
            // camera2 rejects a request that targets a surface outside its session.
            builder.addTarget(holder.getSurface());
            builder.addTarget(processor.inputAllocation.getSurface());
            CaptureRequest request = builder.build();
            // With a null handler, camera2 delivers captureCallback on the looper of the calling
            // thread, which is the background thread when onConfigured makes the call.
            captureSession.setRepeatingRequest(request, captureCallback, null);
            return true;
        } catch (CameraAccessException ex) {
            return false;
        }
    }

    /**
     * focalLength is used only for the field of view, while the preview size stays fixed at
     * 1920x1080 and rotation at 90; all of these reach the listener during configuration.
     */
    public FanCameraPreview(Context context, CameraManager manager, String id, int focalLength, FanView listener) {
        super(context);
        this.context = context;
        preview = this;
        cameraManager = manager;
        cameraId = id;
        this.focalLength = focalLength;
        rotation = 90;
        // The thread starts here and is ended only in surfaceDestroyed; its handler receives the
        // openCamera and session callbacks.
        backgroundThread = new HandlerThread("background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Registering this callback drives the lifecycle through surfaceCreated, surfaceChanged
        // and surfaceDestroyed below.
        getHolder().addCallback(this);
        previewWidth = 1920;
        previewHeight = 1080;
        FanCameraPreview.listener = listener;
        // The view draws nothing itself; its content is the camera frames written into its
        // surface.
        setWillNotDraw(true);
    }

    /**
     * If reading the characteristics throws CameraAccessException, configured stays false, so the
     * next call retries configuration instead of opening the camera.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!configured) {
            try {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
                // True unless the reported level equals 2, the value of
                // INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY.
                limitedHardware = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != 2;

                // Preference order is an exact 30-30 range, then 24-30, then 24-24, each matched
                // either in frames per second or in the same values times 1000.
                Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                Range<Integer> bestRange = null;
                for (Range<Integer> r : ranges) {
                    if (r.equals(new Range<>(30, 30)) || r.equals(new Range<>(30000, 30000))) {
                        bestRange = r;
                        break;
                    }
                }
                if (bestRange == null) {
                    for (Range<Integer> r : ranges) {
                        if (r.equals(new Range<>(24, 30)) || r.equals(new Range<>(24000, 30000))) {
                            bestRange = r;
                            break;
                        }
                    }
                }
                if (bestRange == null) {
                    for (Range<Integer> r : ranges) {
                        if (r.equals(new Range<>(24, 24)) || r.equals(new Range<>(24000, 24000))) {
                            bestRange = r;
                            break;
                        }
                    }
                }
                // Fallback keeps the range with the highest upper bound and breaks ties by the
                // higher lower bound. For {15-15, 7-30, 15-30}: starting from 0-0, 15-15 wins on
                // upper 15, 7-30 wins on upper 30, and 15-30 wins the tie with lower 15 over 7. An
                // empty array leaves 0-0.
                if (bestRange == null) {
                    bestRange = new Range<>(0, 0);
                    for (Range<Integer> r : ranges) {
                        bestRange = (bestRange.getUpper() < r.getUpper()) ? r :
                              (bestRange.getUpper().equals(r.getUpper()) && bestRange.getLower() < r.getLower()) ? r : bestRange;
                    }
                }
                fpsRange = bestRange;

                // Anything other than LENS_FACING_BACK, external lenses included, counts as
                // front-facing.
                frontFacing = chars.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK;

                // Full angle is 2*atan(h/f) with half-extents 18 and 10.125, whose ratio is 16:9
                // like the 1920x1080 frame. For focalLength 28, horizontal is 2*atan(18/28), about
                // 65.5 degrees, and vertical is 2*atan(10.125/28), about 39.8 degrees.
                double horizontalFov = 2.0 * Math.atan2(18.0, focalLength) * 180.0 / Math.PI;
                double verticalFov = 2.0 * Math.atan2(10.125, focalLength) * 180.0 / Math.PI;

                StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // previewSize stays null when 1920x1080 is not offered.
                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                Size bestSize = null;
                for (Size s : sizes) {
                    if (s.getWidth() == 1920 && s.getHeight() == 1080) {
                        bestSize = s;
                    }
                }
                previewSize = bestSize;

                // Forces the surface buffer to 1920x1080 whatever the view size, matching the
                // previewWidth and previewHeight given to the listener.
                getHolder().setFixedSize(1920, 1080);
                // The processor receives the timestamp rings and the frame counter that
                // captureCallback fills. It must exist before the camera opens, because onOpened
                // and updateRequest use its inputAllocation surface.
                processor = new FanProcessor(context, listener, sensorTimestamps, frameTimes, frameCounter);
                float hFov = (float) horizontalFov;
                float vFov = (float) verticalFov;
                PhaseAnalyzer tracker = processor.window;
                int imageWidth = processor.frameWidth;
                int imageHeight = processor.frameHeight;
                double direction;
                if (frontFacing) {
                    direction = -1.0;
                } else {
                    direction = 1.0;
                }
                // Each ring, with its index and time, is cleared under that ring's own lock;
                // pointCount is written after both blocks, outside either lock.
                synchronized (tracker.ringX) {
                    Arrays.fill(tracker.ringX, 0.0);
                    Arrays.fill(tracker.ringY, 0.0);
                    tracker.inIndex = 0;
                    tracker.inTime = 0L;
                }
                synchronized (tracker.ring2X) {
                    Arrays.fill(tracker.ring2X, 0.0);
                    Arrays.fill(tracker.ring2Y, 0.0);
                    tracker.outIndex = 0;
                    tracker.outTime = 0L;
                }
                tracker.pointCount = 0;
                // Measured scales are used only when width and height are non-zero and both angles
                // are positive, and the fallback below is used otherwise. direction is -1 for any
                // lens that is not back-facing and flips the vertical pixels-per-milliradian and
                // the horizontal focal scale.
                if (imageWidth != 0 && imageHeight != 0 && !(hFov <= 0.0F) && !(vFov <= 0.0F)) {
                    // Pixels per degree times 180/pi gives pixels per radian, then dividing by
                    // 1000 gives milliradians. For 1920 pixels across 65.5 degrees: 29.3 per
                    // degree, about 1679 per radian, about 1.68 per milliradian.
                    tracker.pixelsPerMilliradianX = (double) imageWidth / hFov * 180.0 / Math.PI / 1000.0;
                    tracker.pixelsPerMilliradianY = imageHeight * direction / vFov * 180.0 / Math.PI / 1000.0;
                    // Focal length in pixels is the width over twice the tangent of half the
                    // angle, then scaled by 1e-6. For 1920 and 65.5 degrees, tan 32.75 is about
                    // 0.643, giving about 1493 pixels and a scale of about 0.00149, signed by
                    // direction.
                    tracker.focalScaleX = direction * 1.0 * imageWidth / (2.0 * Math.tan(hFov / 2.0 * Math.PI / 180.0)) / 1E06;
                    tracker.focalScaleY = 1.0 * imageHeight / (2.0 * Math.tan(vFov / 2.0 * Math.PI / 180.0)) / 1E06;
                } else {
                    // Fallback scales when the frame size or field of view is unknown
                    tracker.pixelsPerMilliradianX = 1.5853496931015778;
                    tracker.pixelsPerMilliradianY = 1.4541333602727926 * direction;
                    tracker.focalScaleX = direction * 0.00138666673;
                    tracker.focalScaleY = 0.00138666669;
                }
                // A new SensorListener is wired to the PhaseAnalyzer that was just reset and is
                // started before state is set to 1.
                processor.sensors = new SensorListener(processor.context);
                processor.sensors.analyzer = processor.window;
                processor.sensors.startListening();
                processor.state = 1;
                // Restore runs after state is set to 1, so anything restore writes is not
                // overwritten by that assignment.
                if (savedState != null) {
                    processor.restore(savedState);
                }
                listener.configure(previewWidth, previewHeight, rotation, frontFacing);
                configured = true;
            } catch (CameraAccessException ex) {
                return;
            }
            return;
        }

        // Opens at most once per surface: openRequested is set even when openCamera throws, so a
        // failed open is not retried until surfaceCreated clears the flag.
        if (!openRequested && cameraDevice == null) {
            try {
                cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
                openRequested = true;
            } catch (SecurityException ex) {
                openRequested = true;
            } catch (CameraAccessException ex) {
                openRequested = true;
            }
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // A new surface repeats the whole setup: configuration on the next surfaceChanged, which
        // builds a new processor, then a fresh open.
        configured = false;
        openRequested = false;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Teardown order: callbacks detached, processor marked state 4, sensors stopped, pooled
        // frames released, capture stopped, the device closed, then the background thread ends.
        getHolder().removeCallback(this);
        // processor is null if configuration never finished, and then only the camera steps below
        // run.
        if (processor != null) {
            processor.state = 4;
            processor.sensors.stopListening();
            for (int i = 0; i < FramePool.size; i++) {
                processor.pool.frames[i] = null;
            }
        }
        // captureSession is not cleared here; sessionCallback.onClosed nulls it once the session
        // closes.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException ex) {
            }
        }
        if (cameraDevice != null) {
            // Nulling the device makes setExposureCompensation and setTorch skip updateRequest
            // afterwards.
            cameraDevice.close();
            cameraDevice = null;
        }
        backgroundThread.quitSafely();
    }

    /**
     * Device callbacks arrive on backgroundHandler. onOpened stores the device and creates a
     * session over exactly the two surfaces that updateRequest targets; it relies on processor
     * being configured, which holds because the open only follows configuration. onError and
     * onDisconnected change no field.
     */
    final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public final void onOpened(CameraDevice device) {
            cameraDevice = device;
            try {
                device.createCaptureSession(
                      Arrays.asList(preview.getHolder().getSurface(),
                            processor.inputAllocation.getSurface()),
                      sessionCallback,
                      backgroundHandler);
            } catch (CameraAccessException ex) {
            }
        }

        @Override
        public final void onError(CameraDevice device, int errorCode) {
            StringBuilder sb = new StringBuilder();
            sb.append("State error on device '");
            sb.append(device.getId());
            sb.append("': code ");
            sb.append(errorCode);
        }

        @Override
        public final void onDisconnected(CameraDevice device) {
        }
    };

    /**
     * onConfigured must store the session before calling updateRequest, which returns false while
     * captureSession is null. onClosed clears it, so later updateRequest calls return false.
     */
    final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public final void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            updateRequest();
        }

        @Override
        public final void onConfigureFailed(CameraCaptureSession session) {
            StringBuilder sb = new StringBuilder();
            sb.append("Configuration error on device '");
            sb.append(cameraDevice.getId());
        }

        @Override
        public final void onClosed(CameraCaptureSession session) {
            captureSession = null;
        }
    };

    /**
     * Frame n lands in slot n mod 128 (frame 300 in slot 44), so the rings hold the latest 128
     * frames. frameTimes gets the elapsedRealtimeNanos clock when the callback runs, and
     * sensorTimestamps gets the camera's start timestamp, pairing both clocks per frame.
     * frameCounter is written last, after both slots are filled.
     */
    final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public final void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            frameTimes[(int) frameNumber % 128] = SystemClock.elapsedRealtimeNanos();
            lastTimestamp = timestamp;
            sensorTimestamps[(int) frameNumber % 128] = timestamp;
            frameCounter.set((int) frameNumber);
        }
    };

    /**
     * Static and starting at -1 before any frame is recorded, then it holds the number of the
     * latest started frame across all instances.
     */
    static final AtomicInteger frameCounter = new AtomicInteger(-1);
    final long[] frameTimes = new long[128];
    final long[] sensorTimestamps = new long[128];
    long lastTimestamp;
}
