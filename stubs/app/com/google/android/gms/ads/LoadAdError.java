/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

/**
 * The error handed to a load callback when no ad could be loaded.
 */
public class LoadAdError extends AdError {

    /** Error code: the request was fine but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
