/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

/**
 * An error of an ad operation: a code and a message.
 */
public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
