/*
 * Posts simple notifications and clears the survey notification once it is no longer valid.
 * showNotification is static and needs no instance. removeOldNotificationIfNeeded uses the
 * injected sender, validator and events manager together: it cancels the notification, records a
 * removal event and tells the client app by broadcast.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    public QuinoaContext quinoaContext;
    public NotificationSender notificationSender;
    public SurveyNotificationEventsManager surveyNotificationEventsManager;
    public SurveyValidator surveyValidator;

    public NotificationHelper(QuinoaContext quinoaContext, NotificationSender notificationSender,
                       SurveyNotificationEventsManager surveyNotificationEventsManager,
                       SurveyValidator surveyValidator) {
        this.quinoaContext = quinoaContext;
        this.notificationSender = notificationSender;
        this.surveyNotificationEventsManager = surveyNotificationEventsManager;
        this.surveyValidator = surveyValidator;
    }

    /**
     * Delegates to the full overload with a null content intent, which that overload then leaves
     * unset.
     */
    public static void showNotification(QuinoaContext quinoaContext, int notificationId, String title, String text,
                                        boolean lightsEnabled, String channelId) {
        showNotification(quinoaContext, notificationId, title, text, lightsEnabled, null, channelId);
    }

    public static void showNotification(QuinoaContext quinoaContext, int notificationId, String title, String text,
                                        boolean lightsEnabled, PendingIntent contentIntent, String channelId) {

        NotificationCompat.Builder notificationBuilder = quinoaContext.createNotificationBuilder();
        int icon = quinoaContext.getApplicationInfo().icon;
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setAutoCancel(true);
        // DEFAULT_ALL enables the default sound, vibration and lights. The priority set below
        // matters on devices before Android 8, where channels do not exist; the channel id applies
        // from Android 8 on.
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

        // When lightsEnabled is true, the builder only gains an indeterminate progress bar (max 0,
        // progress 0).
        if (lightsEnabled) {
            notificationBuilder.setProgress(0, 0, true);
        }

        if (contentIntent != null) {
            notificationBuilder.setContentIntent(contentIntent);
        }

        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setChannelId(channelId);
        NotificationManager notificationManager = (NotificationManager) quinoaContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void notifyNotificationRemovedToClients() {
        Intent quinoaIntent = new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_REMOVED");
        PackageInfo clientPackageInfo = quinoaContext.getPackageInfo();
        // With package info the broadcast reaches only the client package; without it the intent
        // goes out with no package restriction.
        if (clientPackageInfo != null) {
            quinoaIntent.setPackage(clientPackageInfo.packageName);
        }
        quinoaContext.sendBroadcast(quinoaIntent);
    }

    public void removeOldNotificationIfNeeded(SurveyNotification existingSurveyNotification) {
        // Active notifications can be listed only from Android 6. On older versions this is false,
        // so an invalid notification is cancelled without a removal event or broadcast.
        boolean hasExistingNotification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && notificationSender.isShowingANotification();
        boolean notificationIsValidToShow = surveyValidator.isValidToShow(existingSurveyNotification);

        if (!notificationIsValidToShow) {
            notificationSender.clearNotification();
            // The event and the broadcast follow only when something was showing. A null survey
            // notification skips the event but still broadcasts.
            if (hasExistingNotification) {
                if (existingSurveyNotification != null) {
                    surveyNotificationEventsManager.saveNotificationRemovedEvent(existingSurveyNotification.getId());
                }
                notifyNotificationRemovedToClients();
            }
        }
    }
}
