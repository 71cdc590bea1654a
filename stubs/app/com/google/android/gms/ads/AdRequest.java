/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

/**
 * An ad request; carries nothing, since no ad server is asked.
 */
public class AdRequest {

    /**
     * Builds an AdRequest.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
