/*
 * Plain stand-in for the Google Mobile Ads SDK (not served; no ad server here).
 */
package com.google.android.gms.ads.initialization;

/**
 * The status handed to OnInitializationCompleteListener; carries nothing here.
 */
public interface InitializationStatus {
}
