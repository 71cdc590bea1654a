/*
 * Plain stand-in for Google's User Messaging Platform (UMP; not served, no consent server here):
 * consent counts as obtained without a form, ads may be requested, privacy options are not required.
 */
package com.google.android.ump;

/**
 * An error of a consent operation: a code and a message.
 */
public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
