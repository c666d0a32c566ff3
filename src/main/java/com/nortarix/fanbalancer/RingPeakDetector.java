/*
 * Finds up to three lowest-valued spots inside a ring-shaped region of a byte frame. findPeaks
 * reduces a window of the frame to a 67 by 67 grid of clamped 4x4 block sums, fills cells outside
 * the annulus with the highest possible sum, smooths the grid with a separable 11-tap kernel, and
 * keeps the three lowest strict local minima. It returns their offsets from the grid center, or
 * null when no minimum exists. All work buffers, the returned array included, are fields reused on
 * every call, and the method is synchronized so calls do not overlap on them.
 */
package com.nortarix.fanbalancer;

final class RingPeakDetector {
    /**
     * Indexed [bx][by]: the first index steps 16 bytes along a row, and the second steps 4 rows
     * down.
     */
    private final int[][] blockSums;
    private final int[][] smoothed;
    private final int[][] intermediate;
    /**
     * Three (x, y) pairs with the lowest minimum first; every call returns this same array and the
     * next call overwrites it.
     */
    private final float[] peaks = new float[6];
    /**
     * For the 67-cell grid, maxRadiusSq is 4489/4 = 1122 and minRadiusSq is 4489/16 = 280 in
     * integer division, so ring cells lie about 16.7 to 33.5 cells from the center.
     */
    private int maxRadiusSq;
    private int minRadiusSq;
    private int frameWidth = 1920;
    private int frameHeight = 1080;
    private int rowOffset = 420;
    private int bandIndex = 0;
    private int gridWidth = 67;
    private int gridHeight = 67;
    /**
     * 67/2 = 33, the center cell index in both directions.
     */
    private int gridCenter = gridWidth / 2;

    RingPeakDetector() {
        maxRadiusSq = gridWidth * gridWidth / 4;
        minRadiusSq = gridWidth * gridWidth / 16;
        blockSums = new int[gridWidth][gridHeight];
        smoothed = new int[gridWidth][gridHeight];
        intermediate = new int[gridWidth][gridHeight];
    }

    /**
     * With these defaults data must reach index 1,026,768: the last block starts at 264*3840 + 420
     * + 1056 and spans three more rows of 3840 bytes plus 12. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    final synchronized float[] findPeaks(byte[] data) {
        int gw = this.gridWidth;
        int gh = this.gridHeight;
        int[][] sums = this.blockSums;
        // With bandIndex 0 the sampling window starts at byte 420 of the first row.
        int bandStart = bandIndex * frameWidth / 2 + rowOffset;
        int gc = gridCenter;
        int maxRSq = maxRadiusSq;
        int minRSq = minRadiusSq;
        int bx = 0;
        int dy = -gc;
        int xOffset = 0;
        while (bx < gw) {
            int dySq = dy * dy;
            int by = 0;
            int dx = -gc;
            int yOffset = 0;
            while (by < gh) {
                int distSq = dx * dx + dySq;
                // dx and dy run from -33 to 33 alongside the grid indices, so the center cell
                // (distance 0) and the corners (33*33*2 = 2178) fall outside the ring, while cell
                // (33, 0) at 1089 is inside.
                if (distSq <= maxRSq && distSq >= minRSq) {
                    // Cells inside the ring hold the sum of a 4x4 block of samples, each clamped to 124
                    int start = yOffset * frameWidth * 2 + bandStart + xOffset;
                    int c0 = Math.min(data[start] & 0xFF, 124)
                          + Math.min(data[start + 4] & 0xFF, 124)
                          + Math.min(data[start + 8] & 0xFF, 124)
                          + Math.min(data[start + 12] & 0xFF, 124);
                    // Rows are frameWidth*2 = 3840 bytes apart, and within a row the four samples
                    // sit every fourth byte.
                    int i = start + frameWidth * 2;
                    int c16 = c0 + Math.min(data[i] & 0xFF, 124)
                          + Math.min(data[i + 4] & 0xFF, 124)
                          + Math.min(data[i + 8] & 0xFF, 124)
                          + Math.min(data[i + 12] & 0xFF, 124);
                    int i2b = i + frameWidth * 2;
                    int c32 = c16 + Math.min(data[i2b] & 0xFF, 124)
                          + Math.min(data[i2b + 4] & 0xFF, 124)
                          + Math.min(data[i2b + 8] & 0xFF, 124)
                          + Math.min(data[i2b + 12] & 0xFF, 124);
                    int i3b = i2b + frameWidth * 2;
                    sums[bx][by] = c32 + Math.min(data[i3b] & 0xFF, 124)
                          + Math.min(data[i3b + 4] & 0xFF, 124)
                          + Math.min(data[i3b + 8] & 0xFF, 124)
                          + Math.min(data[i3b + 12] & 0xFF, 124);
                } else {
                    // 32*62 = 1984 equals 16*124, the largest possible block sum, so cells outside
                    // the ring are never lower than any ring cell.
                    sums[bx][by] = 32 * 62;
                }
                by++;
                dx++;
                yOffset += 4;
            }
            bx++;
            dy++;
            xOffset += 16;
        }
        // Separable 11-tap smoothing, first along the first index, then along the second;
        // positions outside the grid count as the out-of-ring value
        int[][] src = sums;
        int[][] dst = smoothed;
        int[][] tmp = intermediate;
        // The weights sum to 258, so a uniform area of 1984 becomes 1984*258 after the first pass
        // and 1984*258*258 = 132,062,976 after the second, within int range.
        int[] weights = {6, 12, 21, 30, 39, 42, 39, 30, 21, 12, 6};
        int wLeft = gw - 5;
        int wRight = wLeft - 5;
        int wTop = gh - 5;
        int wBot = wTop - 5;
        // First-pass output x is the sum over w of weights[w]*src[x-5+w]; for outputs 0 to 4,
        // negative indices are replaced by 1984.
        int k = -5;
        int outY = 0;
        while (outY < 5) {
            int inX = 0;
            while (inX < gh) {
                int acc = 0;
                for (int w = 0; w < 11; w++) {
                    int i = k + w;
                    if (i >= 0) {
                        acc += src[i][inX] * weights[w];
                    } else {
                        acc += 32 * 62 * weights[w];
                    }
                }
                tmp[outY][inX] = acc;
                inX++;
            }
            k++;
            outY++;
        }
        // Outputs 5 to 61 have the whole window inside the grid, reading src indices outX-5
        // through outX+5.
        int outX = 5;
        int srcIndex = 0;
        while (outX < wLeft) {
            int inX = 0;
            while (inX < gh) {
                int acc = 0;
                for (int w = 0; w < 11; w++) {
                    acc += src[srcIndex + w][inX] * weights[w];
                }
                tmp[outX][inX] = acc;
                inX++;
            }
            srcIndex++;
            outX++;
        }
        // Outputs 62 to 66 start their window at wRight = outX-5 and replace indices from 67 up
        // with 1984.
        int endIndex = wLeft;
        while (endIndex < gw) {
            int inX = 0;
            while (inX < gh) {
                int acc = 0;
                for (int w = 0; w < 11; w++) {
                    int i = wRight + w;
                    if (i < gw) {
                        acc += src[i][inX] * weights[w];
                    } else {
                        acc += 32 * 62 * weights[w];
                    }
                }
                tmp[endIndex][inX] = acc;
                inX++;
            }
            wRight++;
            endIndex++;
        }
        // The second pass repeats this along the second index and pads with 1984*258, which is
        // what the first pass yields over padding alone.
        int yPos = 0;
        while (yPos < gw) {
            int outY2 = -5;
            int outPos = 0;
            while (outPos < 5) {
                int acc = 0;
                for (int w = 0; w < 11; w++) {
                    int i = outY2 + w;
                    if (i >= 0) {
                        acc += tmp[yPos][i] * weights[w];
                    } else {
                        acc += 32 * 62 * 258 * weights[w];
                    }
                }
                dst[yPos][outPos] = acc;
                outY2++;
                outPos++;
            }
            int inX = 5;
            int inY = 0;
            while (inX < wTop) {
                int acc = 0;
                for (int w = 0; w < 11; w++) {
                    acc += tmp[yPos][inY + w] * weights[w];
                }
                dst[yPos][inX] = acc;
                inY++;
                inX++;
            }
            int tailStart = wBot;
            int outPos2 = wTop;
            while (outPos2 < gh) {
                int acc = 0;
                for (int w = 0; w < 11; w++) {
                    int i = tailStart + w;
                    if (i < gh) {
                        acc += tmp[yPos][i] * weights[w];
                    } else {
                        acc += 32 * 62 * 258 * weights[w];
                    }
                }
                dst[yPos][outPos2] = acc;
                outPos2++;
                tailStart++;
            }
            yPos++;
        }

        // Cleared on each call, so unfilled pairs start at (0, 0) before the centering below.
        peaks[0] = peaks[1] = peaks[2] = peaks[3] = peaks[4] = peaks[5] = 0.0f;
        int bound1 = gw - 2;
        int bound2 = gh - 2;
        // The three lowest local minima, lowest first
        int lowest = Integer.MAX_VALUE;
        int secondLowest = Integer.MAX_VALUE;
        int thirdLowest = Integer.MAX_VALUE;
        int peakCount = 0;
        // Indices 2 through 64 keep the whole 5x5 neighborhood inside the grid.
        for (int py = 2; py < bound2; py++) {
            for (int px = 2; px < bound1; px++) {
                int center = dst[px][py];
                // The center must be strictly lower than all 20 other cells of its 5x5 window,
                // corners excluded, so any tie rejects it and a flat plateau yields no minimum.
                if (dst[px + 0][py - 1] > center && dst[px - 1][py + 0] > center && dst[px + 1][py + 0] > center
                      && dst[px + 0][py + 1] > center && dst[px - 1][py - 1] > center && dst[px + 1][py - 1] > center
                      && dst[px - 1][py + 1] > center && dst[px + 1][py + 1] > center && dst[px - 1][py - 2] > center
                      && dst[px + 0][py - 2] > center && dst[px + 1][py - 2] > center && dst[px - 2][py - 1] > center
                      && dst[px + 2][py - 1] > center && dst[px - 2][py + 0] > center && dst[px + 2][py + 0] > center
                      && dst[px - 2][py + 1] > center && dst[px + 2][py + 1] > center && dst[px - 1][py + 2] > center
                      && dst[px + 0][py + 2] > center && dst[px + 1][py + 2] > center) {
                    // Sorted insertion into the top three: a new lowest shifts the first two pairs
                    // down and drops the old third, and a value equal to the current third is
                    // ignored.
                    if (center < lowest) {
                        peaks[4] = peaks[2];
                        peaks[5] = peaks[3];
                        peaks[2] = peaks[0];
                        peaks[3] = peaks[1];
                        peaks[0] = (float) px;
                        peaks[1] = (float) py;
                        thirdLowest = secondLowest;
                        secondLowest = lowest;
                        lowest = center;
                    } else if (center < secondLowest) {
                        peaks[4] = peaks[2];
                        peaks[5] = peaks[3];
                        peaks[2] = (float) px;
                        peaks[3] = (float) py;
                        thirdLowest = secondLowest;
                        secondLowest = center;
                    } else if (center < thirdLowest) {
                        peaks[4] = (float) px;
                        peaks[5] = (float) py;
                        thirdLowest = center;
                    }
                    // Counts every minimum found, including those not kept among the three.
                    peakCount++;
                }
            }
        }

        // x becomes px - 33 and y becomes 33 - py, so y grows upward; a minimum at (40, 20)
        // becomes (7, 13).
        peaks[0] = peaks[0] - (float) (gridWidth / 2);
        peaks[1] = (float) (gridHeight / 2) - peaks[1];
        peaks[2] = peaks[2] - (float) (gridWidth / 2);
        peaks[3] = (float) (gridHeight / 2) - peaks[3];
        peaks[4] = peaks[4] - (float) (gridWidth / 2);
        peaks[5] = (float) (gridHeight / 2) - peaks[5];
        // Null only when no minimum was found; with one or two minima the unfilled pairs read
        // (-33, 33).
        return peakCount == 0 ? null : peaks;
    }
}
