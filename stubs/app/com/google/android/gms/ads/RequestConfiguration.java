/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

/**
 * Global request settings; carries nothing here.
 */
public class RequestConfiguration {

    /**
     * Builds a RequestConfiguration.
     */
    public static class Builder {

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
