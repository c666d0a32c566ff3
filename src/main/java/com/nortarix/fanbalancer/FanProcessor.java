/*
 * Turns camera frames and per-frame fan detections into a balance measurement. FrameCopier handles
 * each camera buffer on a worker thread, copying a centered crop and a strip into pooled buffers
 * for ProcessTask on a thread pool. Detections come back through onFanFound, which feeds the
 * PhaseAnalyzer window and drives the state field. A steady hub track over 1 s moves state 1 to 2,
 * and over 6 s moves 2 to 3 and starts computeBalance. computeBalance reduces 52 overlapping
 * windows to angle, speed and balance. State 5, set by finishBalance or restore, makes FrameCopier
 * draw a circle at the overlay center.
 */
package com.nortarix.fanbalancer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class FanProcessor implements FanListener {
    Context context;
    private MediaPlayer startSound;
    private MediaPlayer badSound;
    private MediaPlayer goodSound;
    /**
     * Measurement phase: in 1 and 2 FrameCopier collects frames and onFanFound extends the window,
     * from 3 up onFanFound ignores detections, and 5 draws the result circle; volatile because the
     * worker, pool and analysis threads all read it.
     */
    volatile int state = 4;
    private volatile long lastSample = 0;
    FanView overlay;
    SensorListener sensors;
    Allocation inputAllocation;
    private ScriptIntrinsicBlur blur;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private RenderScript renderScript;

    FramePool pool;
    private ThreadPoolExecutor executor;

    private FrameCopier bufferListener;
    /**
     * leftTimes and rightTimes are 128-entry timestamp rings passed in by the caller; onFanFound
     * reads leftTimes at frameNum % 128, and computeBalance averages the pairwise difference.
     */
    private long[] leftTimes;
    private long[] rightTimes;
    final PhaseAnalyzer window;
    /**
     * Index of incoming camera frames, advanced once per buffer even when the frame is dropped.
     */
    static final AtomicInteger frameCounter = new AtomicInteger(-1);
    /**
     * onFanFound waits until this reaches the frame number before reading leftTimes.
     */
    private final AtomicInteger sampleCount;
    double gap;
    double angle;
    boolean mirrored;
    boolean inverted;
    int frameWidth;
    int frameHeight;
    double speed;
    double balance;
    /**
     * Counts finished windows across the four computeBalance workers for the progress percentage.
     */
    private final AtomicInteger doneCount = new AtomicInteger();

    /**
     * Builds a 1920x1080 YUV_420_888 input allocation for camera output, a U8 blur, the AProcessor
     * worker thread, the frame pool and an executor, and registers this instance and the overlay
     * with ProcessTask statically. The SynchronousQueue holds no tasks, so each frame task needs a
     * thread of its own, at most 8. frameCounter is reset to -1 so the first frame gets index 0.
     * sensors is not set here and must be assigned before onFanFound or computeBalance call it.
     */
    FanProcessor(Context context, FanView overlay, long[] leftTimes, long[] rightTimes, AtomicInteger sampleCount) {
        this.context = context;
        this.overlay = overlay;
        this.leftTimes = leftTimes;
        this.rightTimes = rightTimes;
        this.sampleCount = sampleCount;
        frameCounter.set(-1);
        frameWidth = 1920;
        frameHeight = 1080;
        renderScript = RenderScript.create(context);
        Type.Builder yuvType = new Type.Builder(renderScript, Element.YUV(renderScript));
        yuvType.setX(frameWidth);
        yuvType.setY(frameHeight);
        yuvType.setYuvFormat(ImageFormat.YUV_420_888);
        inputAllocation = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        blur = ScriptIntrinsicBlur.create(renderScript, Element.U8(renderScript));
        workerThread = new HandlerThread("AProcessor");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        bufferListener = new FrameCopier(inputAllocation);
        window = new PhaseAnalyzer();
        executor = new ThreadPoolExecutor(4, 8, 1000L, TimeUnit.MILLISECONDS, new SynchronousQueue());
        pool = new FramePool();
        ProcessTask.setOverlay(this.overlay);
        ProcessTask.setProcessor(this);
        startSound = MediaPlayer.create(context, R.raw.wav_start);
        badSound = MediaPlayer.create(context, R.raw.wav_bad);
        goodSound = MediaPlayer.create(context, R.raw.wav_good_data);
    }

    /**
     * Runs on its own thread once state 3 is entered; returns false after falling back to state 1
     * on a rejected recording, true once results are stored or shown.
     */
    private boolean computeBalance() {
        sensors.stopListening();
        long sum = 0L;

        for (int i = 0; i < 128; ++i) {
            sum += leftTimes[i] - rightTimes[i];
        }

        // Dividing by 1.0E6 turns the summed nanosecond differences into milliseconds, then by 128
        // averages them; e.g. a total of 12.8e9 ns gives an offset of 100 ms. Offsets beyond ±1000
        // ms are replaced by -72.
        long offset = (long) (sum / 1.0E6D) / 128L;
        if ((offset < -1000L) || (offset > 1000L)) offset = -72L;
        window.bufferOffset = (int) offset;
        window.phaseShift = (int) offset;
        window.updateAt(window.span - 500000000L);
        // Copies 1 to 3 are made from copy 0, so the four workers never share one analyzer.
        PhaseAnalyzer[] analyzerCopies = new PhaseAnalyzer[4];
        analyzerCopies[0] = window.copy();
        for (int i = 1; i < 4; ++i) {
            analyzerCopies[i] = analyzerCopies[0].copy();
        }

        // One slot per window; a slot stays null until its window finishes, and null slots are
        // skipped below.
        double[][] results = new double[52][];
        doneCount.set(0);
        Thread[] workers = new Thread[4];

        for (int threadIdx = 0; threadIdx < 4; ++threadIdx) {
            final int index = threadIdx;
            workers[threadIdx] = new Thread() {
                @Override
                public final void run() {
                    // Worker index takes windows 13*index to 13*index+12, so the four cover all
                    // 52. Window i starts 0.5 s + i*48 ms into the recording and lasts 3 s: window
                    // 0 spans 0.5 to 3.5 s, window 51 spans 2.948 to 5.948 s.
                    int start = index * 13;
                    int end = (index + 1) * 13;
                    for (int i = start; i < end; ++i) {
                        long t0 = 500000000L + (long) i * 48000000L;
                        long t1 = t0 + 3000000000L;
                        double[] result = analyzerCopies[index].estimate(t0, t1);
                        results[i] = result;
                        // Progress goes to the UI thread as a percentage of 52; e.g. the 26th
                        // finished window reports 50.
                        int done = doneCount.incrementAndGet();
                        MainActivity activity = (MainActivity) context;
                        activity.runOnUiThread(activity.onFrameProcessed((done * 100) / 52));
                    }
                }
            };
        }

        for (int i = 0; i < 4; ++i) {
            workers[i].start();
        }
        // An interrupt stops the waiting, leaving windows that are still running null.
        for (int i = 0; i < 4; ++i) {
            try {
                workers[i].join();
            } catch (InterruptedException e) {
                break;
            }
        }
        double[] validAngles = new double[52];
        double[] validWeights = new double[52];
        double[] validRSquared = new double[52];
        int validCount = 0;
        double rateSum = 0.0D;


        double areaSum = 0.0D;
        // Null results are skipped. Fields used: [0] speed weight, [1] angle, [2] R squared, [4] and
        // [7] averaged.
        for (int i = 0; i < 52; ++i) {
            double[] result = results[i];
            if (result != null) {
                validWeights[validCount] = result[0];
                validAngles[validCount] = result[1];
                validRSquared[validCount] = result[2];
                rateSum += result[4];
                areaSum += result[7];
                ++validCount;
            }
        }

        double meanArea = areaSum / (double) validCount;
        double meanRate = rateSum / (double) validCount;
        double area = 0.0;
        double[] sortedAngles = new double[validCount];
        System.arraycopy(validAngles, 0, sortedAngles, 0, validCount);
        Arrays.sort(sortedAngles);
        double maxGap = 0;
        int gapStart = 0;
        int gapEnd = 0;
        // With overlap 6 each candidate arc spans seven consecutive sorted angles; maxGap ends as
        // the widest such arc, with its end indices in gapStart and gapEnd. The indexing needs at
        // least six valid angles.
        int overlap = 6;

        // gaps that wrap around from the last angles to the first ones
        for(int i = 0; i < overlap; ++i) {
            // The arc from sortedAngles[validCount-6+i] upward through 2π to sortedAngles[i] holds
            // seven angles; e.g. ends 6.0 and 0.2 give 2π - 5.8 ≈ 0.48 rad.
            double temp = sortedAngles[(validCount - overlap) + i] - sortedAngles[i];
            temp = (2 * Math.PI) - temp;
            if(temp > maxGap) {
                maxGap = temp;
                gapStart = validCount - overlap + i;
                gapEnd = i;
            }
        }

        // Seven consecutive sorted angles spreading wider than the recorded gap replace it.
        for(int i = overlap; i < validCount; ++i) {
            double temp = sortedAngles[i] - sortedAngles[i - overlap];
            if(temp > maxGap) {
                maxGap = temp;
                gapStart = i - overlap;
                gapEnd = i;
            }
        }

        // area is the part of the circle outside the widest seven-angle arc; values above π are
        // rejected below.
        area = (2 * Math.PI) - maxGap;
        double gapAngle1 = sortedAngles[gapStart];
        double gapAngle2 = sortedAngles[gapEnd];
        // gapOrdered is false when the widest arc wraps past 2π, so its start angle lies above its
        // end angle.
        boolean gapOrdered = gapAngle1 < gapAngle2;
        double weightSum = 0;

        for(int i = 0; i < validCount; ++i) {
            double currentAngle = validAngles[i];
            // With gapOrdered, an angle counts unless it lies strictly between gapAngle1 and
            // gapAngle2; otherwise it counts only inside [gapAngle2, gapAngle1]. E.g. for a
            // wrapping arc from 5.9 to 0.3, angle 1.0 counts and 6.1 does not.
            boolean outsideGap = (!gapOrdered || !(currentAngle > gapAngle1) || !(currentAngle < gapAngle2))
                    && (gapOrdered || !(currentAngle > gapAngle1))
                    && (gapOrdered || !(currentAngle < gapAngle2));
            if(outsideGap) weightSum += validRSquared[i];
        }

        // Divides the counted R squared sum by validCount - 5, e.g. 47 when all 52 windows are
        // valid.
        weightSum /= validCount - overlap + 1;
        double vectorY = 0;
        double vectorX = 0;
        double speedSum = 0;
        int usedCount = 0;

        for(int i = 0; i < validCount; ++i) {
            double currentAngle = validAngles[i];
            boolean outsideGap = (!gapOrdered || !(currentAngle > gapAngle1) || !(currentAngle < gapAngle2))
                    && (gapOrdered || !(currentAngle > gapAngle1))
                    && (gapOrdered || !(currentAngle < gapAngle2));
            if(outsideGap) {
                // R squared weights each angle's unit vector, so well-fitted windows dominate the
                // mean direction; speed is a plain mean over the same windows.
                vectorX += validRSquared[i] * Math.cos(validAngles[i]);
                vectorY += validRSquared[i] * Math.sin(validAngles[i]);
                speedSum += validWeights[i];
                ++usedCount;
            }
        }

        double meanSpeed = speedSum / usedCount;
        angle = Math.atan2(vectorY, vectorX);
        // Maps atan2's range (-π, π] onto [0, 2π); e.g. -π/2 becomes 3π/2.
        angle = (angle + (2 * Math.PI)) % (2 * Math.PI);

        // Weak fits (weightSum below 0.1) or angles spread over more than half the circle discard
        // the window and restart the search in state 1.
        if(weightSum < 0.1 || area > Math.PI) {
            badSound.start();
            window.reset();
            sensors.startListening();
            state = 1;
            return false;
        }

        goodSound.start();
        gap = area;
        // balance averages strength, weightSum/0.4 capped at 0.99, and tightness, 1 - gap/π; e.g.
        // weightSum 0.3 and gap π/2 give (0.75 + 0.5)/2 = 0.625. speed is the mean speed weight
        // over the square root of the mean area, times 1000.
        balance = (Math.min(weightSum / 0.4, 0.99) + (1 - gap / Math.PI)) / 2.0;
        speed = (meanSpeed / Math.sqrt(meanArea)) * 1000.0;
        ((MainActivity)context).showAccuracy(balance);
        ((MainActivity)context).showWobbleSize(speed);
        MainActivity activity = (MainActivity)this.context;
        // Selection 99 stores no slot and ends in the result display (state 5).
        if(activity.bladeSelection == 99) {
            finishBalance();

        } else {
            // Stores {speed, angle, meanRate, weightSum, gap} in the selected fan model slot and
            // reports strength and spread as percentages; state stays 3, so frames are ignored
            // until it is changed.
            double[] speedInfo = new double[] {speed, angle, meanRate, weightSum, gap};
            activity.fanModel.setSlot(activity.bladeSelection, speedInfo);
            double strengthPercent = Math.min(weightSum / 0.4, 0.99) * 100.0;
            double spreadPercent = (1 - gap / Math.PI) * 100.0;
            if(activity.bladeSelection != 99) {
                activity.runOnUiThread(activity.onBladeMeasured(speed, strengthPercent, spreadPercent));
            }
        }
        return true;
    }

    /**
     * Takes the overlay out of its circles mode and asks for a preview redraw. Then enters state
     * 5, where FrameCopier draws the result circle on every frame.
     */
    private void finishBalance() {
        overlay.setDrawCirclesVPMode(false);
        ((MainActivity)context).invalidatePreview();
        state = 5;
    }

    /**
     * Applies a saved result only when entry 0 is at least 5. It reads balance, gap, speed and
     * angle from entries 2 to 5, and the mirrored and inverted flags from entries 6 and 7, each
     * set when at least 1. A null or lower result changes nothing; an applied one ends in state 5
     * through finishBalance.
     */
    final void restore(double[] result) {
        boolean set = true;
        if (result != null) {
            if ((int)result[0] >= 5) {
                state = 4;
                balance = result[2];
                gap = result[3];
                speed = result[4];
                angle = result[5];
                mirrored = result[6] >= 1.0D;
                inverted = !(result[7] >= 1.0D) ? false : set;
                ((MainActivity) this.context).showWobbleSize(speed);
                ((MainActivity)context).showAccuracy(balance);
                finishBalance();
            }
        }
    }

    /**
     * Receives blade and hub detections for one frame.
     */
    @Override
    public final void onFanFound(int frameNum, boolean bladeFound, double peakX, double peakY, boolean hubFound, double x, double y, double area) {
        // Polls every 10 ms until sampleCount reaches frameNum, so leftTimes holds this frame's
        // timestamp.
        while (sampleCount.get() < frameNum) try {
            Thread.sleep(10);
        } catch (InterruptedException e) {}
        long ts = leftTimes[frameNum % 128];
        if(frameNum == 0) {
            lastSample = ts;
        }

        lastSample = ts;
        if(state >= 3) return;
        boolean continuous;
        // The hub track is continuous when the window is empty or the hub lies within 45 px of the
        // last point on both axes; e.g. a move of 30 px in x and 50 px in y breaks it.
        if(hubFound) {
            if(window.pointCount <= 0) {
                continuous = true;
            } else if((Math.abs(x - window.points[window.pointCount - 1].x) < 45.0D) && (Math.abs(y - window.points[window.pointCount - 1].y) < 45.0D)) {
                continuous = true;
            } else {
                continuous = false;
            }
        } else {
            continuous = false;
        }

        boolean added = false;
        if(hubFound && continuous) {
            added = window.addSample(frameNum, ts, x, y, area, bladeFound, peakX, peakY);
        } else {
            // A lost or jumping hub discards the window and restarts the sensors; in state 2 it
            // also plays the bad sound and drops back to state 1.
            window.reset();
            sensors.startListening();
            if(state == 2) {
                badSound.start();
                state = 1;
            }
        }

        if(added) {
            // consumed is the flagged share of window points; matchRatio counts as 1 below 8
            // points, so early frames pass that test. Both must exceed 0.5 to keep the window.
            double consumed = (double)window.flaggedCount / (double) window.pointCount;
            double matchRatio;
            if(window.pointCount < 8) {
                matchRatio = 1.0D;
            } else {
                matchRatio = (double) window.matchedCount / (double) window.candidateCount;
            }

            switch(state) {
                case 1:
                    // A good window longer than 1 s starts recording with the start sound; poor
                    // ratios only clear the window.
                    if(consumed > 0.5D && matchRatio > 0.5D) {
                        if(window.span > 1000000000L) {
                            state = 2;
                            startSound.start();
                        }
                    } else {
                        window.reset();
                    }
                    break;
                case 2:
                    // Over 6 s moves to state 3, runs computeBalance off this thread and clears
                    // the overlay direction and marker for frame frameNum + 4; poor ratios abort
                    // to state 1 with the bad sound.
                    if(consumed > 0.5D && matchRatio > 0.5D) {
                        if(window.span > 6000000000L) {
                            state = 3;
                            (new Thread() {
                                @Override
                                public final void run() {
                                    computeBalance();
                                }
                            }).start();
                            overlay.setFanDirection(0.0D, 0.0D, frameNum + 4);
                            overlay.setMarker(0.0D, 0.0D, 0.0F, frameNum + 4);
                        }
                    } else {
                        window.reset();
                        sensors.startListening();
                        state = 1;
                        badSound.start();
                    }
                    break;
                // Other states return without updating the time counter.
                default:
                    return;
            }
        }

        MainActivity mainContext = ((MainActivity) this.context);
        // Shows the window length in milliseconds minus 1000; e.g. a 3.5 s window shows 2500.
        mainContext.runOnUiThread(mainContext.onTimeCounterUpdate((int) (window.span / 1.0E6D) - 1000));
    }
    /**
     * Receives camera buffers from inputAllocation and, on the worker thread, copies frame data
     * for analysis in states 1 and 2 or redraws the result circle in state 5. The three U8
     * allocations are reused for every frame.
     */
    private final class FrameCopier implements Allocation.OnBufferAvailableListener, Runnable {
        private Allocation blurIn;
        private Allocation blurOut;
        private Allocation stripBuffer;
        private Allocation input;

        FrameCopier(Allocation allocation) {
            input = allocation;
            input.setOnBufferAvailableListener(this);
            Type.Builder squareType = new Type.Builder(renderScript, Element.U8(renderScript));
            squareType.setX(360);
            squareType.setY(360);
            blurIn = Allocation.createTyped(renderScript, squareType.create());
            blurOut = Allocation.createTyped(renderScript, squareType.create());
            Type.Builder stripType = new Type.Builder(renderScript, Element.U8(renderScript));
            stripType.setX(1920);
            stripType.setY(540);
            stripBuffer = Allocation.createTyped(renderScript, stripType.create());
        }

        @Override
        public final void onBufferAvailable(Allocation alloc) {
            // Only posts, so each buffer is received and handled in order on the single AProcessor
            // thread.
            FanProcessor.this.workerHandler.post(this);
        }

        @Override
        public final void run() {
            // The index advances in every state and before any drop, so dropped frames still use
            // up an index.
            int frameIndex = frameCounter.incrementAndGet();
            input.ioReceive();
            switch(state) {
                case 1:
                case 2: {
                    FrameBuffers frameBuffers = null;
                    FramePool framePool = pool;
                    // Without a free permit the frame is dropped instead of blocking the worker
                    // thread.
                    if (framePool.permits.tryAcquire()) {
                        frameBuffers = framePool.acquire();
                    }
                    if (frameBuffers != null) {
                        byte[] smallFrameA = frameBuffers.smallFrameA;
                        byte[] smallFrameB = frameBuffers.smallFrameB;
                        byte[] fullFrame = frameBuffers.fullFrame;
                        // Copies the centered 360x360 square, since 780 = (1920-360)/2 and 360 =
                        // (1080-360)/2; smallFrameA gets it raw and smallFrameB after a radius 1
                        // blur.
                        blurIn.copy2DRangeFrom(0, 0, 360, 360, input, 780, 360);
                        blurIn.copy2DRangeTo(0, 0, 360, 360, smallFrameA);
                        blur.setRadius(1.0f);
                        blur.setInput(blurIn);
                        blur.forEach(blurOut);
                        blurOut.copy2DRangeTo(0, 0, 360, 360, smallFrameB);
                        // fullFrame gets a 1920x540 block read from row 1080 of the input
                        // allocation.
                        stripBuffer.copy2DRangeFrom(0, 0, 1920, 540, input, 0, 1080);
                        stripBuffer.copy2DRangeTo(0, 0, 1920, 540, fullFrame);
                        // The task is handed the pool together with its buffers and processes them
                        // on the executor.
                        executor.execute(new ProcessTask(pool, frameBuffers, frameIndex));
                    }
                    break;
                }
                case 5: {
                    FanView overlay = FanProcessor.this.overlay;
                    // lockCanvas can return null, and then nothing is drawn for this frame.
                    Canvas canvas = overlay.holder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        float centerX = overlay.centerX;
                        float centerY = overlay.centerY;
                        float newX, newY, newx, newy;
                        // At rotation 90 the center turns into view coordinates: x is targetHeight
                        // - centerY and y is centerX, or targetWidth - centerX when mirrored. E.g.
                        // center (960, 540) with targetHeight 1080 gives (540, 960).
                        if (overlay.rotation == 90) {
                            newX = overlay.targetHeight - centerY;
                            newY = centerX;
                            if (overlay.mirrored) {
                                newY = overlay.targetWidth - centerX;
                            }
                        } else {
                            newX = centerX;
                            newY = centerY;
                        }
                        float[] adjusted = new float[]{newX * overlay.scaleX, newY * overlay.scaleY};
                        newx = adjusted[0];
                        newy = adjusted[1];
                        // Both axes use the scaleY radius, so the circle stays round when scaleX
                        // differs.
                        float radius = 100.0f * overlay.scaleY;
                        canvas.drawArc(new RectF(newx - radius, newy - radius, radius + newx, radius + newy), 0.0f, 360.0f, false, FanView.redStrokePaint);
                        overlay.holder.unlockCanvasAndPost(canvas);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }
}
