package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' listener: told when an ad has loaded. */
public class AdListener {
    public void onAdLoaded() {
    }
}
