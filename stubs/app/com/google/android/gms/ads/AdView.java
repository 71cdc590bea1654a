/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The banner view. loadAd shows a plain grey placeholder reading "Ad"; nothing is fetched.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the placeholder (once).
     */
    public void loadAd(AdRequest adRequest) {
        if (getChildCount() > 0) {
            return;
        }
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
