/*
 * Plain stand-in for Google's User Messaging Platform (UMP; not served, no consent server here):
 * consent counts as obtained without a form, ads may be requested, privacy options are not required.
 */
package com.google.android.ump;

/**
 * Parameters of a consent information request; carries nothing here.
 */
public class ConsentRequestParameters {

    /**
     * Builds ConsentRequestParameters.
     */
    public static class Builder {

        public Builder() {
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
