/*
 * Decides on each scheduled run whether to show, refresh or skip the survey notification. doJob
 * passes through a fixed chain of gates: the configured quiet-hour window, the SDK's survey
 * notification switch, the system notification permission, a survey availability download, the
 * availability flag, and the validator. Each failed gate after the quiet-hour check records an
 * event through SurveyNotificationEventsManager and stamps the last execution time. Passing all
 * gates leads to a send once the configured interval has elapsed since that stamp; before then it
 * re-sends as a refresh until the refresh controller reports exhaustion. The loaded
 * SurveyNotification is mutated in place with the downloaded survey's fields before validation and
 * sending.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.surveys.NotificationRefresherController;
import com.talvato.android.quinoa.lib.surveys.NotificationSender;
import com.talvato.android.quinoa.lib.surveys.Sense360Survey;
import com.talvato.android.quinoa.lib.surveys.SurveyAvailabilityDownloader;
import com.talvato.android.quinoa.lib.surveys.SurveyNotification;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEvent;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEventType;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationEventsManager;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.surveys.SurveyValidator;

import java.util.Calendar;

public class NotificationAvailabilityRefresherTask {
    private static final Tracer TRACER = new Tracer(NotificationAvailabilityRefresherTask.class.getSimpleName());

    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;
    private final ScheduledServiceManager scheduledServiceManager;
    private final SdkManager sdkManager;
    private final SurveyNotificationManager quinoaNotificationManager;
    private final ConfigProvider configProvider;
    private final SurveyValidator quinoaNotificationValidator;
    private final NotificationSender notificationSender;
    private final NotificationRefresherController notificationRefresherController;
    private final SurveyNotificationEventsManager eventsManager;
    private final SurveyAvailabilityDownloader surveyAvailabilityDownloader;

    NotificationAvailabilityRefresherTask(final QuinoaContext quinoaContext, final TimeHelper timeHelper,
                                          final ScheduledServiceManager scheduledServiceManager, final SdkManager sdkManager,
                                          final SurveyNotificationManager quinoaNotificationManager, final ConfigProvider configProvider,
                                          final SurveyValidator quinoaNotificationValidator,
                                          final NotificationSender notificationSender, final NotificationRefresherController notificationRefresherController,
                                          final SurveyNotificationEventsManager quinoaNotificationEventsManager,
                                          final SurveyAvailabilityDownloader surveyAvailabilityDownloader) {
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
        this.scheduledServiceManager = scheduledServiceManager;
        this.sdkManager = sdkManager;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.configProvider = configProvider;
        this.quinoaNotificationValidator = quinoaNotificationValidator;
        this.notificationSender = notificationSender;
        this.notificationRefresherController = notificationRefresherController;
        this.eventsManager = quinoaNotificationEventsManager;
        this.surveyAvailabilityDownloader = surveyAvailabilityDownloader;
    }

    void doJob() {

        // Current time in the device's default time zone; the window check reads it against the
        // configured hours.
        Calendar dateTime = Calendar.getInstance();

        // -1 is passed as the default for each hour. How such a value affects the window is
        // decided by TimeHelper.
        int restrictedStartTimeHour = getRestrictedTimeHour(configProvider, "restrictedStartTimeHour");
        int restrictedEndTimeHour = getRestrictedTimeHour(configProvider, "restrictedEndTimeHour");

        // Returning here records no event and does not stamp the execution time, so the send
        // interval keeps running through quiet hours.
        if (timeHelper.isWithinRestrictedTimeWindow(dateTime, restrictedStartTimeHour, restrictedEndTimeHour)) {
            TRACER.trace("Not checking for or showing notification since inside of restricted time window");
            return;
        }

        // Loaded before the gates so each skip event can carry the stored notification's id and
        // redirect handler. These are the values from before any download.
        SurveyNotification quinoaNotification = quinoaNotificationManager.loadNotification();

        if (!sdkManager.canShowSurveyNotifications()) {
            TRACER.trace("Showing survey notifications is disabled. Skipping execution...");
            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.USER_OPTED_OUT.getActionId(),
                    quinoaNotification.getRedirectHandler());
            // Every skip path stamps the last execution time under the GCM service's TAG. That
            // restarts the send interval even though nothing was shown.
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);
            return;
        }

        if (!areNotificationsEnabled(quinoaContext)) {
            TRACER.trace("Notifications are disabled for this application. Skipping execution...");
            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.PERMISSION_DENIED.getActionId(),
                    quinoaNotification.getRedirectHandler());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);
            return;
        }

        // The downloaded survey only feeds updateQuinoaNotification; it is never sent as is.
        Sense360Survey surveyNotification = surveyAvailabilityDownloader.download();

        if (surveyNotification == null) {
            // This path logs an error with a constructed exception, while the other skip paths
            // only trace.
            TRACER.traceError(new Exception("Survey Availability notification returned null. Skipping execution..."));
            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.SURVEY_NOTIFICATION_NULL.getActionId(),
                    quinoaNotification.getRedirectHandler());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);
            return;
        }

        // False means no survey is available. The stored notification is then left unchanged, so
        // the event still carries its old id.
        if (!updateQuinoaNotification(surveyNotification, quinoaNotification)) {

            // Whether a visible notification was removed only changes the log message; the same
            // event and timestamp follow either way.
            if (checkAndRemoveNotification()) {
                TRACER.trace("Survey Availability notification missing required fields. Removing existing notification and skipping execution...");
            } else {
                TRACER.trace("Survey Availability notification missing required fields. Skipping execution...");
            }

            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.SURVEY_NOTIFICATION_MISSING.getActionId(),
                    quinoaNotification.getRedirectHandler());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);
            return;
        }

        // Check that notification is valid. If not, return.
        if (!quinoaNotificationValidator.isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.INVALID_NOTIFICATION.getActionId(),
                    quinoaNotification.getRedirectHandler());
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);
            return;
        }

        // The interval is measured from the last stamped execution, and that stamp includes skip
        // runs as well as real sends.
        if (hasNotificationIntervalPassedBeforeSending(quinoaNotification)) {
            TRACER.trace("Sending notification");

            notificationSender.send(quinoaNotification);
            // Resetting the refresh counter here gives each newly sent notification a fresh
            // refresh allowance.
            notificationRefresherController.restartRefreshCounter();
            // This broadcast goes out only on a real send; refreshes and skips announce nothing.
            notifyClients(new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT"));

            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.ACTION_SENT.getActionId(),
                    quinoaNotification.getRedirectHandler());
            // Stamping after a send starts the next interval. The refresh branch below does not
            // stamp, so refreshes never delay the next send.
            scheduledServiceManager.saveLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);

        } else if (notificationRefresherController.exhaustedRefreshes()) {
            TRACER.trace("Not refreshing notification because exhausted notification refreshes");
        } else {
            TRACER.trace("Refreshing notification");
            // Re-posts the updated notification and counts the refresh. The last execution time
            // stays put, so the next real send still happens once the interval passes.
            notificationSender.send(quinoaNotification);
            notificationRefresherController.incrementCurrentRefreshes();

            saveEvent(quinoaNotification.getId(), SurveyNotificationEventType.ACTION_REFRESHED.getActionId(),
                    quinoaNotification.getRedirectHandler());
        }
    }

    /**
     * Wraps the id, event action id and redirect handler with the current time in milliseconds,
     * and hands the result to the events manager to store.
     */
    private void saveEvent(final String quinoaNotificationId, final int eventType, final String redirectHandler) {
        SurveyNotificationEvent quinoaNotificationEvent = new SurveyNotificationEvent(quinoaNotificationId,
                eventType, timeHelper.getCurrentTimeInMills(), redirectHandler);

        eventsManager.saveNotificationEvent(quinoaNotificationEvent);
    }

    /**
     * Reads an integer by key from the NOTIFICATION section of the general config.
     */
    private int getRestrictedTimeHour(final ConfigProvider configProvider, final String configKey) {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, configKey, Integer.valueOf(-1)).intValue();
    }

    /**
     * Limits the broadcast to this app's package when package info is available; without it the
     * intent goes out with no package set.
     */
    private void notifyClients(final Intent intent) {
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        if (packageInfo != null) {
            intent.setPackage(packageInfo.packageName);
        }

        quinoaContext.sendBroadcast(intent);
    }

    /**
     * Package-private; it reads the app-level notification switch from NotificationManagerCompat,
     * so it reflects the user's system setting for this app.
     */
    boolean areNotificationsEnabled(final QuinoaContext quinoaContext) {
        return quinoaContext.getNotificationManagerCompat().areNotificationsEnabled();
    }

    /**
     * The comparison is strict. For example, with a 3,600 s interval and a last execution at
     * 1,000,000 ms, a run at 4,600,000 ms gives a diff of exactly 3,600,000 ms and refreshes instead
     * of sending. The send happens from 4,600,001 on.
     */
    public boolean hasNotificationIntervalPassedBeforeSending(final SurveyNotification notification) {
        long lastExecutionTime = scheduledServiceManager.getLastExecutionTime(NotificationAvailabilityRefresherGcmService.TAG);
        // The interval is in seconds. Multiplying by the milliseconds per second puts it on the
        // same scale as the stored timestamps.
        long timePeriodOfInterval = notification.getInterval() * TimeConstants.SECOND.numMs();
        long currentTime = timeHelper.getCurrentTimeInMills();
        long diff = currentTime - lastExecutionTime;

        return diff > timePeriodOfInterval;
    }

    /**
     * Copies the id, URL, project id, interview length and third-party user id into the stored
     * notification, only when the survey is available. Otherwise nothing is touched and false is
     * returned. Fields not set here, such as the interval and redirect handler, keep their stored
     * values.
     */
    private boolean updateQuinoaNotification(final Sense360Survey surveyNotification,
                                             final SurveyNotification quinoaNotification) {
        boolean isValid = true;
        if (surveyNotification.getSurveyAvailable()) {
            quinoaNotification.setId(surveyNotification.getSurveyId());
            quinoaNotification.setUrl(surveyNotification.getSurveyUrl());
            quinoaNotification.setProjectId(surveyNotification.getProjectId());
            quinoaNotification.setLengthOfInterview(surveyNotification.getLengthOfInterview());
            quinoaNotification.setThirdPartyUserId(surveyNotification.getThirdPartyUserId());
        } else {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Returns whether a clear was issued. On Android M (API 23) and later, the sender is first
     * asked whether anything is showing and clears only then. Below M it clears unconditionally
     * and reports true, so false comes only on M and later with nothing shown.
     */
    private boolean checkAndRemoveNotification() {
        boolean notificationRemoved = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                notificationSender.isShowingANotification()) {
            notificationSender.clearNotification();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationSender.clearNotification();
        } else {
            notificationRemoved = false;
        }

        return notificationRemoved;
    }
}
