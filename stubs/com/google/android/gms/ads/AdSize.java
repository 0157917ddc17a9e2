package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' banner size: the full width by the height in dp. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);
    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
