/*
 * Converts dp to pixels by display density, adding 0.5 for rounding.
 */
package com.nortarix.fanbalancer;

import android.content.res.Resources;

final class DensityUtil {
   static float dpToPx(Resources res, float value) {
      return res.getDisplayMetrics().density * value + 0.5F;
   }
}
