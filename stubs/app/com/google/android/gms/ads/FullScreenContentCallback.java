/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads;

/**
 * Callbacks of a full screen ad; all empty, override the ones needed.
 */
public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
