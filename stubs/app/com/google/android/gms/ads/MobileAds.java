/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Entry point of the SDK: initialization completes at once, on the calling thread.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }

    /**
     * Nothing to configure: no ad server is asked.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
