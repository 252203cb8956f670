package com.nordatra.uspectrumx;

/** Build constants; FLAVOR names the product flavor the code compares against. */
public final class BuildConfig {
    public static final String FLAVOR = "uSpectrumPAR";
}
