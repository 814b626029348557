/*
 * Builds and posts the single survey notification, always under id 999, so a new send replaces the
 * one shown and clearNotification removes it. send first picks a channel: on Android 8 and later
 * it prefers the app's saved channel when that channel exists, and otherwise ensures the default
 * one. buildNotification then sets the text, icon and alert defaults plus two broadcast intents.
 * Tapping reaches the click receiver with the survey URL; dismissing reaches the cancel receiver;
 * both carry the notification id and redirect handler.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.R;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.surveys.external.NotificationPrefs;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;

import androidx.core.app.NotificationCompat;

public class NotificationSender {
    public static final String DEFAULT_CHANNEL_ID = "com.talvato.android.quinoa.notification_channel";
    public static final String DEFAULT_CHANNEL_NAME = "Survey Opportunities";
    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    public static final String EXTRA_SURVEY_URL = "extra_survey_url";
    public static final String EXTRA_REDIRECT_HANDLER = "extra_redirect_handler";
    /**
     * The uploader turns these two strings into handler codes 2 and 1, and any other value makes
     * that conversion throw.
     */
    public static final String APP_REDIRECT_HANDLER = "app";
    public static final String SENSE360_REDIRECT_HANDLER = "sense360";
    public static final int NOTIFICATION_ID = 999;
    public static final Tracer TRACER = new Tracer(NotificationSender.class.getSimpleName());
    public SdkManager sdkManager;
    public QuinoaContext quinoaContext;
    public ConfigProvider configProvider;
    public NotificationManager notificationManager;
    public NotificationPrefsManager notificationPrefsManager;
    public NotificationChannelCreator notificationChannelCreator;

    public NotificationSender(QuinoaContext quinoaContext, ConfigProvider configProvider,
                       NotificationManager notificationManager,
                       NotificationPrefsManager notificationPrefsManager,
                       NotificationChannelCreator notificationChannelCreator,
                       SdkManager sdkManager) {
        this.quinoaContext = quinoaContext;
        this.configProvider = configProvider;
        this.notificationManager = notificationManager;
        this.notificationPrefsManager = notificationPrefsManager;
        this.notificationChannelCreator = notificationChannelCreator;
        this.sdkManager = sdkManager;
    }

    /**
     * The content intent fires on tap and the delete intent on dismissal, so either user action
     * reports back through a receiver.
     */
    private Notification buildNotification(SurveyNotification surveyNotification, String channelId) {
        NotificationCompat.Builder notificationBuilder = quinoaContext.createNotificationBuilder();
        int notificationIconId = getNotificationIcon();
        notificationBuilder.setSmallIcon(notificationIconId);
        notificationBuilder.setContentTitle(surveyNotification.getTitle());
        notificationBuilder.setContentText(surveyNotification.getText());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setDefaults(getNotificationDefaults());
        notificationBuilder.setChannelId(channelId);

        Context context = quinoaContext.getContext();
        PendingIntent clickIntent = buildClickIntent(context, surveyNotification);
        notificationBuilder.setContentIntent(clickIntent);
        PendingIntent cancelIntent = buildCancelIntent(context, surveyNotification);
        notificationBuilder.setDeleteIntent(cancelIntent);

        return notificationBuilder.build();
    }

    private PendingIntent buildCancelIntent(Context context, SurveyNotification surveyNotification) {
        Intent cancelNotificationIntent = new Intent(context, CancelNotificationReceiver.class);
        cancelNotificationIntent.putExtra(EXTRA_NOTIFICATION_ID, surveyNotification.getId());
        cancelNotificationIntent.putExtra(EXTRA_REDIRECT_HANDLER,
                surveyNotification.getRedirectHandler());

        // Request code 0 is shared with the click intent, but the target classes differ, so the
        // two stay distinct PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // one for the same class, FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE prevents the
        // intent from being altered.
        return PendingIntent.getBroadcast(context, 0, cancelNotificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildClickIntent(Context context, SurveyNotification surveyNotification) {
        Intent clickNotificationIntent = new Intent(context, ClickNotificationReceiver.class);
        clickNotificationIntent.putExtra(EXTRA_NOTIFICATION_ID, surveyNotification.getId());
        clickNotificationIntent.putExtra(EXTRA_SURVEY_URL, surveyNotification.getUrl());
        clickNotificationIntent.putExtra(EXTRA_REDIRECT_HANDLER,
                surveyNotification.getRedirectHandler());

        return PendingIntent.getBroadcast(context, 0, clickNotificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Zero means no icon was set. The survey icon is tried first, then the foreground service
     * config's icon, then the bundled default drawable.
     */
    private int getNotificationIcon() {
        int iconId = sdkManager.getSurveyNotificationIcon();
        if (iconId == 0) {
            ForegroundServiceConfig config = sdkManager.getForegroundServiceConfig();
            if (config != null && config.getNotificationIconId() != 0) {
                iconId = config.getNotificationIconId();
            } else {
                iconId = R.drawable.ic_survey_default;
            }
        }
        return iconId;
    }

    public void clearNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * The alert type name comes from alertTypeStr in the notification config, with an empty string
     * as the fallback passed to SurveyNotificationAlertType.fromName.
     */
    public int getNotificationDefaults() {
        return SurveyNotificationAlertType.fromName(configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                "alertTypeStr", "")).getDefaults();
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * getActiveNotifications exists only from Android 6, which is why NotificationHelper checks
     * the version first. Any active notification of the app except the excluded id counts, not
     * only the survey one.
     */
    public boolean isShowingANotification() {
        StatusBarNotification[] activeNotifications = getNotificationManager().getActiveNotifications();
        int numberOfActiveNotification = 0;
        for (StatusBarNotification activeNotification : activeNotifications) {
            // Notifications with id 888125 are not counted.
            if (activeNotification.getId() != 888125) {
                numberOfActiveNotification += 1;
            }
        }
        return numberOfActiveNotification > 0;
    }

    public void send(SurveyNotification surveyNotification) {
        // Below Android 8 the default id is set but no channel is created, since channels are
        // ignored there.
        String channelId = DEFAULT_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationPrefs appNotificationPrefs = notificationPrefsManager.getNotificationPrefs();
            // A saved channel id is used only if the system still has that channel. A missing one
            // is traced as an error, and the default channel is created and used instead, as when
            // no prefs were saved.
            if (!NotificationPrefs.INVALID_NOTIFICATION_PREFS.equals(appNotificationPrefs)) {
                String userChannelId = appNotificationPrefs.getChannelId();
                if(getNotificationManager().getNotificationChannel(userChannelId) != null) {
                    channelId = appNotificationPrefs.getChannelId();
                } else {
                    TRACER.traceError(new Exception("App specified channel does not exist: " + userChannelId));
                    notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(DEFAULT_CHANNEL_ID,
                            DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                }
            } else {
                notificationChannelCreator.createChannelIfNotCreatedAndOnAtLeastOreo(DEFAULT_CHANNEL_ID,
                        DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            }
        }

        Notification notification = buildNotification(surveyNotification, channelId);
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }


}
