/*
 * Builds the permission-request notification: its body names the missing permissions, it is posted
 * on the low-importance action channel, and its tap and dismissal broadcast to the notification
 * action receiver. The channel builder is created once per factory from the constructor's context,
 * while the method's own context is used for the pending intents.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationFactory {

    public final ActionNotificationChannelBuilder actionNotificationChannelBuilder;

    public NotificationFactory(Context context) {
        actionNotificationChannelBuilder = new ActionNotificationChannelBuilder(context);
    }

    public Notification createRequestLocationPermissions(Context context,
                                                         boolean isLocationGranted,
                                                         boolean isBackgroundLocationGranted,
                                                         boolean isActivityRecognitionGranted) {
        StringBuilder contentText = new StringBuilder();
        contentText.append("Please grant access to ");

        // Only one location phrase is written, and missing foreground location takes precedence
        // over missing background location. For example, with location granted but background
        // location and activity recognition missing, the text becomes "Please grant access to
        // location (all the time) and activity recognition".
        if (!isLocationGranted) {
            contentText.append("location ");

        } else if (!isBackgroundLocationGranted) {
            contentText.append("location (all the time) ");
        }

        if (!isActivityRecognitionGranted) {
            // The "and" appears only when a location phrase was written before it. With all three
            // permissions granted, the text stays "Please grant access to ".
            if (!isLocationGranted || !isBackgroundLocationGranted) {
                contentText.append("and ");
            }
            contentText.append("activity recognition");
        }

        // The builder already carries the silent channel and the action icon. The priority set
        // below applies on devices below API 26, where channels do not exist.
        NotificationCompat.Builder builder = actionNotificationChannelBuilder.create();
        builder.setContentTitle("Permissions required");
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(contentText);
        builder.setStyle(style);
        // content intent
        builder.setContentIntent(NotificationIntent.getOpenSettingsIntent(context));
        PendingIntent logNotificationCancelIntent = NotificationIntent.getLogNotificationCancelIntent(context);
        // delete intent
        builder.setDeleteIntent(logNotificationCancelIntent);
        // priority
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setAutoCancel(true);

        return builder.build();
    }
}
