/*
 * Finds a round dark marker in a 360×360 luma window and returns its position in full-frame
 * coordinates. locateFan unpacks the current and reference frames into [x][y] grids, then starts a
 * bounded fill from each high-contrast grid cell of the reference frame. It keeps regions whose
 * area fits the size limits and orders them by distance from the window centre. Candidates are
 * tested nearest first for a dark core inside a brighter ring, and the first to pass gets a
 * darkness-weighted centroid from the current frame. Scratch grids and the returned array belong
 * to the instance, so calls are synchronized.
 */
package com.nortarix.fanbalancer;

import java.util.Arrays;

final class FanLocator {
   /**
    * Window position inside the full frame, added to the result: 780+180 and 360+180 put the
    * window centre at (960, 540).
    */
   private int offsetX = 780;
   private int offsetY = 360;
   private int width = 360;
   private int height = 360;

   /**
    * 30 cells of 12 pixels span the 360-pixel window exactly; regionSize is the side of the fill
    * window centred on a seed, and halfRegion is 35.
    */
   private int cellSize = 12;
   private int gridSize = 30;
   private int regionSize = 70;
   private int halfRegion;

   private int minBlobDiameter = 18;
   private int maxBlobDiameter = 51;
   /**
    * Circle areas for the two diameters, 18²·π/4 ≈ 254 and 51²·π/4 ≈ 2042 pixels; a filled region
    * must fall in this range.
    */
   private int minBlobArea = (int)(this.minBlobDiameter * 3.141592653589793D * this.minBlobDiameter * 0.25D);
   private int maxBlobArea = (int)(this.maxBlobDiameter * 3.141592653589793D * this.maxBlobDiameter * 0.25D);

   private final int[][] lumaGrid = new int[this.width][this.height];
   private final int[][] referenceGrid = new int[this.width][this.height];
   private final int[][] minGrid = new int[this.gridSize][this.gridSize];
   private final int[][] maxGrid = new int[this.gridSize][this.gridSize];
   /**
    * The fill window: a cell belongs to the current region only when it equals generation.
    */
   private final int[][] labelGrid = new int[this.regionSize][this.regionSize];
   /**
    * One row per candidate: x, y, area and squared distance from the window centre; 900 rows
    * exceed the 24×24 = 576 seed cells.
    */
   private final double[][] candidates = new double[this.gridSize * this.gridSize][4];
   /**
    * Raised once per seed so each fill's labels differ from earlier ones without clearing
    * labelGrid between seeds.
    */
   private int generation;
   /**
    * Returned directly and overwritten by the next successful call; holds x, y and area, and index
    * 3 is not written here.
    */
   public final double[] result;

   FanLocator() {
      this.halfRegion = this.regionSize / 2;
      this.result = new double[4];
   }

   /**
    * Both arrays need at least 360×360 bytes. Returns result for the first candidate passing the
    * ring test, else null.
    */
   final synchronized double[] locateFan(byte[] currentLuma, byte[] referenceLuma) {
      int height = this.height;
      int width = this.width;
      int[][] currentGrid = this.lumaGrid;

      // frames are stored row by row with a stride of 360 bytes
      for(int x = 0; x < width; ++x) {
         for(int y = 0, pixelIndex = 0; y < height; ++y, pixelIndex += 360) {
            currentGrid[x][y] = currentLuma[pixelIndex + x] & 255;
         }
      }

      height = this.height;
      width = this.width;
      int[][] referenceGrid = this.referenceGrid;

      for(int x = 0; x < width; ++x) {
         for(int y = 0, pixelIndex = 0; y < height; ++y, pixelIndex += 360) {
            referenceGrid[x][y] = referenceLuma[pixelIndex + x] & 255;
         }
      }

      currentGrid = this.lumaGrid;
      referenceGrid = this.referenceGrid;
      int gridSize = this.gridSize;
      int cellSize = this.cellSize;
      int regionOffset = this.halfRegion;
      int[][] gridMin = this.minGrid;
      int[][] gridMax = this.maxGrid;
      double[][] blobs = this.candidates;

      // darkest and brightest value around each grid cell
      for(int cellX = 3; cellX < gridSize - 3; ++cellX) {
         for(int cellY = 3; cellY < gridSize - 3; ++cellY) {
            int darkest = 255;
            int brightest = 0;

            for(int dx = 0; dx < 8; ++dx) {
               for(int dy = -regionOffset; dy < regionOffset; ++dy) {
                  int luma = referenceGrid[cellX * cellSize + dx][cellY * cellSize + dy];
                  if(luma < darkest) {
                     darkest = luma;
                  }

                  if(luma > brightest) {
                     brightest = luma;
                  }
               }
            }

            gridMin[cellX][cellY] = darkest;
            gridMax[cellX][cellY] = brightest;
         }
      }

      // Resetting to 1 and zeroing every label keeps labels from the previous call from matching
      // any generation used now.
      this.generation = 1;
      int[][] labels = this.labelGrid;

      for(int[] labelRow : labels) {
         Arrays.fill(labelRow, 0);
      }

      int candidateCount = 0;

      for(int cellY = 3; cellY < gridSize - 3; ++cellY) {
         for(int cellX = 3; cellX < gridSize - 3; ++cellX) {
            // Only cells spanning at least 20 luma levels seed a fill; the threshold is the
            // midpoint, e.g. min 40 and max 120 give 80.
            if(gridMax[cellX][cellY] - gridMin[cellX][cellY] >= 20) {
               int localThreshold = gridMin[cellX][cellY] + (gridMax[cellX][cellY] - gridMin[cellX][cellY]) / 2;
               // The seed is the cell's corner pixel; label index half + i maps to frame
               // coordinate seed + i.
               int seedX = cellX * cellSize;
               int seedY = cellY * cellSize;
               this.generation += 1;
               int localGeneration = this.generation;
               int half = this.halfRegion;
               int size = this.regionSize;
               int localMinArea = this.minBlobArea;
               int localMaxArea = this.maxBlobArea;
               int[][] localLabels = this.labelGrid;
               int[][] localReferenceGrid = this.referenceGrid;
               double[] checkClosed;

               // grows the dark region around the seed; regions reaching the window border are rejected
               grow:
               {
                  // A seed above the threshold starts no region; one equal to it is labelled, but
                  // the scans below need strictly darker pixels.
                  if(localReferenceGrid[seedX][seedY] > localThreshold) {
                     checkClosed = null;
                  } else {
                     localLabels[half][half] = localGeneration;

                     // Runs left along the seed row; reaching label column 0 means the region
                     // touches the window edge and it is rejected, as is reaching column 69 going
                     // right.
                     for(int i = -1; i >= -half && localReferenceGrid[seedX + i][seedY] < localThreshold; --i) {
                        localLabels[half + i][half] = localGeneration;
                     }

                     if(localLabels[0][half] == localGeneration) {
                        checkClosed = null;
                     } else {
                        for(int i = 1; i < half && localReferenceGrid[seedX + i][seedY] < localThreshold; ++i) {
                           localLabels[half + i][half] = localGeneration;
                        }

                        if(localLabels[size - 1][half] != localGeneration) {
                           // Rows above the seed, once each: a dark pixel joins when its left
                           // neighbour or the pixel below is labelled, then a right-to-left pass
                           // grows from the right neighbour. Pixels reachable only through a row
                           // farther from the seed stay unlabelled.
                           for(int i = -1; i >= -half; --i) {
                              boolean expanded = false;

                              for(int j = -half; j < half; ++j) {
                                 if(localReferenceGrid[seedX + j][seedY + i] < localThreshold && (half + j - 1 >= 0 && localLabels[half + j - 1][half + i] == localGeneration || localLabels[half + j][half + i + 1] == localGeneration)) {
                                    localLabels[half + j][half + i] = localGeneration;
                                    expanded = true;
                                 }
                              }

                              if(localLabels[size - 1][half + i] == localGeneration) {
                                 checkClosed = null;
                                 break grow;
                              }

                              for(int j = half - 1; j >= -half; --j) {
                                 if(localReferenceGrid[seedX + j][seedY + i] < localThreshold && (half + j + 1 < size && localLabels[half + j + 1][half + i] == localGeneration || localLabels[half + j][half + i + 1] == localGeneration)) {
                                    localLabels[half + j][half + i] = localGeneration;
                                    expanded = true;
                                 }
                              }

                              if(localLabels[0][half + i] == localGeneration) {
                                 checkClosed = null;
                                 break grow;
                              }

                              // A row adding nothing ends the upward scan; a row still growing at
                              // i = −35, the top edge, rejects the region.
                              if(!expanded) {
                                 break;
                              }

                              if(i == -half) {
                                 checkClosed = null;
                                 break grow;
                              }
                           }

                           // The same passes downward, linking to the row above; i stops at 34, so
                           // row 69 is the bottom edge.
                           for(int i = 1; i < half; ++i) {
                              boolean expanded = false;

                              for(int j = -half; j < half; ++j) {
                                 if(localReferenceGrid[seedX + j][seedY + i] < localThreshold && (half + j - 1 >= 0 && localLabels[half + j - 1][half + i] == localGeneration || localLabels[half + j][half + i - 1] == localGeneration)) {
                                    localLabels[half + j][half + i] = localGeneration;
                                    expanded = true;
                                 }
                              }

                              if(localLabels[half + half - 1][half + i] == localGeneration) {
                                 checkClosed = null;
                                 break grow;
                              }

                              for(int j = half - 1; j >= -half; --j) {
                                 if(localReferenceGrid[seedX + j][seedY + i] < localThreshold && (half + j + 1 < size && localLabels[half + j + 1][half + i] == localGeneration || localLabels[half + j][half + i - 1] == localGeneration)) {
                                    localLabels[half + j][half + i] = localGeneration;
                                    expanded = true;
                                 }
                              }

                              if(localLabels[0][half + i] == localGeneration) {
                                 checkClosed = null;
                                 break grow;
                              }

                              if(!expanded) {
                                 break;
                              }

                              if(i == half - 1) {
                                 checkClosed = null;
                                 break grow;
                              }
                           }

                           // Labels left by earlier seeds hold smaller generations and are
                           // skipped.
                           int sumX = 0;
                           int sumY = 0;
                           int regionSum = 0;

                           for(int px = 0; px < size; ++px) {
                              for(int py = 0; py < size; ++py) {
                                 if(localLabels[px][py] == localGeneration) {
                                    sumX += px;
                                    sumY += py;
                                    regionSum += 1;
                                 }
                              }
                           }

                           // Window means are shifted back by seed − half. Example: seed (180,
                           // 120) with mean (35, 40) gives (180, 125), squared distance 55² = 3025
                           // from (180, 180). A blob reached from several seeds is added once per
                           // seed.
                           if(regionSum >= localMinArea && regionSum <= localMaxArea) {
                              checkClosed = new double[4];
                              checkClosed[0] = (double)sumX / (double)regionSum + (double)(seedX - half);
                              checkClosed[1] = (double)(seedY - half) + (double)sumY / (double)regionSum;
                              checkClosed[2] = (double)regionSum;
                              checkClosed[3] = (checkClosed[0] - (double)(this.width / 2)) * (checkClosed[0] - (double)(this.width / 2)) + (checkClosed[1] - (double)(this.height / 2)) * (checkClosed[1] - (double)(this.height / 2));
                           } else {
                              checkClosed = null;
                           }
                        } else {
                           checkClosed = null;
                        }
                     }
                  }
               }

               if(checkClosed != null) {
                  blobs[candidateCount] = checkClosed;
                  ++candidateCount;
               }
            }
         }
      }

      if(candidateCount != 0) {
         // sort candidates by distance from the frame center
         for(int pass = 0; pass < candidateCount; ++pass) {
            boolean swapped = false;

            for(int blobArea = 0; blobArea < candidateCount - 1; ++blobArea) {
               if(blobs[blobArea + 1][3] < blobs[blobArea][3]) {
                  double home = blobs[blobArea][0];
                  double tangent = blobs[blobArea][1];
                  double road = blobs[blobArea][2];
                  double proximity = blobs[blobArea][3];
                  blobs[blobArea][0] = blobs[blobArea + 1][0];
                  blobs[blobArea][1] = blobs[blobArea + 1][1];
                  blobs[blobArea][2] = blobs[blobArea + 1][2];
                  blobs[blobArea][3] = blobs[blobArea + 1][3];
                  blobs[blobArea + 1][0] = home;
                  blobs[blobArea + 1][1] = tangent;
                  blobs[blobArea + 1][2] = road;
                  blobs[blobArea + 1][3] = proximity;
                  swapped = true;
               }
            }

            if(!swapped) {
               break;
            }
         }

         for(int blobArea = 0; blobArea < candidateCount; ++blobArea) {
            // blobWidth is the radius r of a circle with the blob's area, and the limits are
            // squared radii: core below 0.75r, ring between 1.5r and 2r. Example: area 314 gives r
            // = 10, outer 30, inner 20, core d² < 56.25, ring 225 < d² < 400.
            double blobWidth = Math.sqrt(blobs[blobArea][2] / 3.141592653589793D);
            int outer = (int)(3.0D * blobWidth + 0.5D);
            int inner = (int)(2.0D * blobWidth + 0.5D);
            double blobInnerArea = blobWidth * blobWidth * 0.75D * 0.75D;
            double blobMinArea1 = blobWidth * blobWidth * 1.5D * 1.5D;
            double blobMaxArea1 = blobWidth * blobWidth * 4.0D;
            int centerX = (int)(blobs[blobArea][0] + 0.5D);
            int centerY = (int)(blobs[blobArea][1] + 0.5D);
            // Skips a candidate whose 3r box leaves the window, so the loops stay within 0–359.
            if(centerX - outer >= 0 && centerX + outer <= 359 && centerY - outer >= 0 && centerY + outer <= 359) {
               int ringMin = 255;
               int innerMax = 0;
               int centerRegionSum = 0;
               int edgeRegionSum = 0;
               int centerCount = 0;
               int edgeCount = 0;

               // compares the dark core of the blob with the ring around it
               for(int dy = -outer; dy < outer; ++dy) {
                  for(int dx = -outer; dx < outer; ++dx) {
                     int luma = referenceGrid[centerX + dx][centerY + dy];
                     double distance = dx * dx + dy * dy;
                     if(distance < blobMaxArea1 && distance > blobMinArea1) {
                        edgeRegionSum += luma;
                        ++edgeCount;
                        if(luma < ringMin) {
                           ringMin = luma;
                        }
                     } else if(distance < blobInnerArea) {
                        centerRegionSum += luma;
                        ++centerCount;
                        if(luma > innerMax) {
                           innerMax = luma;
                        }
                     }
                  }
               }

               // Neither count is zero: the smallest area, 254, gives r ≈ 9, so the core holds the
               // centre pixel and the ring has pixels.
               int centerMean = centerRegionSum / centerCount;
               int edgeMean = edgeRegionSum / edgeCount;
               // Passes only when every ring pixel is brighter than every core pixel and the ring
               // mean exceeds the core mean by more than 20.
               if(innerMax < ringMin && edgeMean - centerMean > 20) {
                  int weightSum = 0;
                  int weightedY = 0;
                  int weightedX = 0;

                  // darkness-weighted centroid of the current frame
                  for(int dy = -inner; dy < inner; ++dy) {
                     for(int dx = -inner; dx < inner; ++dx) {
                        // Within radius 1.5r each pixel weighs 255 − luma, so darker pixels pull
                        // harder. At area 2042, r ≈ 25.5 gives about 4,600 pixels, keeping the int
                        // sums near 4.2·10⁸ at most.
                        if(dx * dx + dy * dy < blobMinArea1) {
                           int weight = 255 - currentGrid[centerX + dx][centerY + dy];
                           weightedX += (centerX + dx) * weight;
                           weightedY += (centerY + dy) * weight;
                           weightSum += weight;
                        }
                     }
                  }

                  // If every disc pixel is 255, weightSum is 0 and both coordinates become NaN.
                  this.result[0] = (double)weightedX / (double)weightSum + (double)this.offsetX;
                  this.result[1] = (double)weightedY / (double)weightSum + (double)this.offsetY;
                  this.result[2] = blobs[blobArea][2];
                  return this.result;
               }
            }
         }
      }

      return null;
   }
}
