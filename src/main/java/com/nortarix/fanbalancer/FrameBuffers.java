/*
 * Per-frame working set: two 360×360 luma buffers, one 1,036,800-byte buffer, and its own locator
 * and tracker.
 */
package com.nortarix.fanbalancer;

final class FrameBuffers {
   final byte[] smallFrameA;
   final byte[] smallFrameB;
   final byte[] fullFrame;
   final FanLocator locator;
   final RingPeakDetector tracker;

   FrameBuffers() {
      this.smallFrameA = new byte[129600];
      this.smallFrameB = new byte[129600];
      this.fullFrame = new byte[1036800];
      this.locator = new FanLocator();
      this.tracker = new RingPeakDetector();
   }
}
