/*
 * Plain stand-in for Google's User Messaging Platform (UMP; not served, no consent server here):
 * consent counts as obtained without a form, ads may be requested, privacy options are not required.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Entry point of the platform. Every update succeeds at once and no form is ever needed.
 */
public class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation() {
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener success,
                                             OnConsentInfoUpdateFailureListener failure) {
            success.onConsentInfoUpdateSuccess();
        }

        @Override
        public boolean canRequestAds() {
            return true;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
