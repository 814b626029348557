/*
 * Creates the two broadcast pending intents that the permission notification uses. Both are aimed
 * at the notification action receiver and differ only in their action strings.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class NotificationIntent {
    public static final String ACTION_OPEN_APP_SETTINGS = "quinoa.intent.actions.open_app_settings";
    public static final String ACTION_LOG_NOTIFICATION_CANCEL = "quinoa.intent.actions.log_notification_canceled";

    /**
     * Both intents share request code 0 and the same target, so the differing action is what keeps
     * them separate PendingIntents. FLAG_UPDATE_CURRENT refreshes a matching existing one, and
     * FLAG_ONE_SHOT lets each fire only once.
     */
    public static PendingIntent getOpenSettingsIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, NotificationActionReceiver.class)
                        .setAction(ACTION_OPEN_APP_SETTINGS),
                PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getLogNotificationCancelIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, NotificationActionReceiver.class)
                        .setAction(ACTION_LOG_NOTIFICATION_CANCEL),
                PendingIntent.FLAG_ONE_SHOT |
                        PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
    }
}
