/*
 * Plain stand-in for Google's User Messaging Platform (UMP; not served, no consent server here):
 * consent counts as obtained without a form, ads may be requested, privacy options are not required.
 */
package com.google.android.ump;

import android.app.Activity;

/**
 * The user's consent state.
 */
public interface ConsentInformation {

    enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener success,
                                  OnConsentInfoUpdateFailureListener failure);

    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
