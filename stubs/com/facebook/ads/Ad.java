package com.facebook.ads;

/** Stand-in for the Facebook Audience Network's ad, handed to the listener's callbacks. */
public interface Ad {
}
