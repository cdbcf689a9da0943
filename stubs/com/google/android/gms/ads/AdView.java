// Stand-in for Google Mobile Ads' AdView (play-services-ads, not served here; an ad service is
// not rebuilt): a plain placeholder that keeps the last request loaded into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdRequest lastRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFE082);
        setTextColor(0xFF000000);
    }

    /**
     * Needs no ad size or ad unit id set first, unlike the library's AdView.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
        setText("Ad");
    }
}
