/*
 * Package-wide constants: the log tag, and the base address that campaign requests append their
 * query to.
 */
package com.belvevik.ads;

public class Utils
{
    public static final String TAG = "AdsKit";
    public static final String INTERSTITIAL_AD_URL = "http://ads.example/interstitial-ad/";
}
