/*
 * Analyses one pooled frame away from the camera thread. It reads the hub and blade results out of
 * a FrameBuffers slot, hands the slot and then a permit back to FramePool, and pushes what was
 * found to the shared FanView and FanListener. The static overlay and processor must be set before
 * any task runs, because run uses both without a null check.
 */
package com.nortarix.fanbalancer;

/**
 * Analyses one pooled frame on the executor: finds the hub marker and the blade marker, gives the
 * slot back to the pool, updates the overlay and hands the result to the processor.
 */
final class ProcessTask implements Runnable {
    /**
     * Static, so every task shares the overlay and listener that FanProcessor set last.
     */
    private static FanView overlay;
    private static FanListener processor;
    private final FramePool pool;
    private final FrameBuffers frameBuffers;
    private final int frameIndex;

    ProcessTask(FramePool pool, FrameBuffers frameBuffers, int frameIndex) {
        this.pool = pool;
        this.frameBuffers = frameBuffers;
        this.frameIndex = frameIndex;
    }

    static void setOverlay(FanView view) {
        overlay = view;
    }

    static void setProcessor(FanListener listener) {
        processor = listener;
    }

    @Override
    public final void run() {
        // Hub marker: detected on the blurred crop, refined on the raw one; (x, y, area) in frame
        // pixels. Blade marker: the lowest minimum's centre-relative (x, y).
        double[] hub = frameBuffers.locator.locateFan(frameBuffers.smallFrameA, frameBuffers.smallFrameB);
        float[] peaks = frameBuffers.tracker.findPeaks(frameBuffers.fullFrame);
        boolean hubFound = hub != null;
        boolean bladeFound = peaks != null;
        // A marker that was not found reads as zero here. The two flags, not the zeros, tell the
        // overlay and the listener which values are real.
        double x = hubFound ? hub[0] : 0.0;
        double y = hubFound ? hub[1] : 0.0;
        double area = hubFound ? hub[2] : 0.0;
        double peakX = bladeFound ? peaks[0] : 0.0;
        double peakY = bladeFound ? peaks[1] : 0.0;
        // Both results are the slot's own arrays, so the slot goes back only after they are read.
        pool.release(frameBuffers);
        // The permit goes back only after the slot itself. MeasuringTest waits on these permits to
        // know that a frame has left the pipeline.
        pool.permits.release();

        // Scored by frame index, so a late result never replaces a newer one.
        if (hubFound) overlay.setMarker(x, y, (float) Math.sqrt(area / Math.PI), frameIndex);
        if (bladeFound) overlay.setFanDirection(peakX, peakY, frameIndex);
        overlay.drawOverlay();
        // Called for every frame, even when neither marker was found, so the listener sees each
        // frame index once.
        processor.onFanFound(frameIndex, bladeFound, peakX, peakY, hubFound, x, y, area);
    }
}
