/*
 * Creates a notification channel on Android 8.0 (API 26) and later, and only when no channel with
 * the given ID exists yet; on older versions it does nothing.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.talvato.android.quinoa.lib.Tracer;

public class NotificationChannelCreator {
    public NotificationManager notificationManager;
    public static final Tracer TRACER = new Tracer("NotificationChannelCreator");

    public NotificationChannelCreator(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void createChannelIfNotCreatedAndOnAtLeastOreo(String channelId, String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Looking the ID up first leaves an existing channel's settings untouched, and the
            // trace records which path was taken.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                TRACER.trace("Creating notification channel id=" + channelId + "name=" + channelName);
                notificationManager.createNotificationChannel(channel);
            } else {
                TRACER.trace("Notification channel id=" + channelId + " already exists. Not creating.");
            }
        }
    }
}
