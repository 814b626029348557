package com.talvato.android.quinoa.lib.surveys.external;

/**
 * Thrown when the app defined NotificationPrefs cannot be used.
 */
public class InvalidNotificationPrefsException extends Exception {

    public InvalidNotificationPrefsException(String message) {
        super(message);
    }
}
