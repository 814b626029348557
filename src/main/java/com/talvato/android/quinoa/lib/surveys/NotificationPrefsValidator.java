/*
 * Checks NotificationPrefs in a fixed order and reports the first problem as an exception;
 * returning normally means the value passed.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.surveys.external.InvalidNotificationPrefsException;
import com.talvato.android.quinoa.lib.surveys.external.NotificationPrefs;

/**
 * Validates the app defined NotificationPrefs. The NotificationPrefs should only be used if they are valid.
 */
public class NotificationPrefsValidator {

    public NotificationManager notificationManager;

    public NotificationPrefsValidator(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Null is tested first, then a null or empty channel id via TextUtils.isEmpty. Only on Android
     * 8 or later is the channel looked up in the notification manager. Below Android 8 any
     * non-empty id passes, because channels do not exist there.
     */
    public void validate(NotificationPrefs notificationPrefs) throws InvalidNotificationPrefsException {
        if (notificationPrefs == null) {
            throw new InvalidNotificationPrefsException("Null NotificationPrefs passed.");
        } else if (TextUtils.isEmpty(notificationPrefs.getChannelId())) {
            throw new InvalidNotificationPrefsException("channelId in NotificationPrefs is null or empty.");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager.getNotificationChannel(notificationPrefs.getChannelId()) == null) {
            throw new InvalidNotificationPrefsException("Channel with channelId specified in " +
                    "NotificationPrefs does not exist.");
        }
    }
}
