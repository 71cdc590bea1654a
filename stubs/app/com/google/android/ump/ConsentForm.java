/*
 * Plain stand-in for Google's User Messaging Platform (UMP; not served, no consent server here):
 * consent counts as obtained without a form, ads may be requested, privacy options are not required.
 */
package com.google.android.ump;

/**
 * A consent form; only its dismissal listener is used.
 */
public interface ConsentForm {

    /**
     * Told when the form is gone; formError is null when all went well.
     */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
