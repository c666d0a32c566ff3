// Stand-in for the ad SDK's banner view: a plain placeholder box with the word "Ad" that loads
// and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, whereas the SDK's AdView is a ViewGroup.
 */
public class AdView extends TextView {
    AdRequest request;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    /** Keeps the request; no ad is fetched. */
    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
