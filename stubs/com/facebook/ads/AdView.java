package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Facebook Audience Network banner, which no registry here serves. It fetches
 * nothing: once loadAd is called it shows as a plain bar marked "Ad".
 */
public class AdView extends TextView {
    private final AdSize size;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.size = size;
    }

    public void loadAd() {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinWidth(getResources().getDisplayMetrics().widthPixels);
        setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }
}
