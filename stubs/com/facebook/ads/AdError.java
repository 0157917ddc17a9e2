package com.facebook.ads;

/** Stand-in for the Facebook Audience Network's error; the stand-ins never fail. */
public class AdError {
}
