package com.facebook.ads;

/** Stand-in for the Facebook Audience Network banner size: the full width by the height in dp. */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
