/*
 * Runs one pass of the survey notification cycle. Outside a configured quiet window it downloads
 * the latest survey, copies it into the stored notification, and then sends it, re-sends it as a
 * refresh, or stops at the first failed check. Each stop saves a SurveyNotificationEvent naming
 * the reason and stamps the worker's last execution time. Two timestamps are kept under different
 * tags: the worker tag marks a finished pass, while this class's TAG is stamped only after a full
 * send and is the point the send interval is measured from. The refresh counter is restarted on a
 * new survey id or a full send, and incremented on each refresh.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.configuration.RealTimeSurveysSettings;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

import java.util.Calendar;

public class SurveyAvailabilityNotificationRefresherTask {

    public static final Tracer TRACER = new Tracer(SurveyAvailabilityNotificationRefresherTask.class.getSimpleName());
    public static final String TAG = "SurveyAvailabilityNotificationRefresherTask";

    public final QuinoaContext quinoaContext;
    public final TimeHelper timeHelper;
    public final ScheduledServiceManager scheduledServiceManager;
    public final SdkManager sdkManager;
    public final SurveyNotificationManager surveyNotificationManager;
    public final ConfigProvider configProvider;
    public final SurveyValidator surveyValidator;
    public final NotificationSender notificationSender;
    public final NotificationRefresherController notificationRefresherController;
    public final SurveyNotificationEventsManager eventsManager;
    public final SurveyAvailabilityDownloader surveyAvailabilityDownloader;

    public SurveyAvailabilityNotificationRefresherTask(QuinoaContext quinoaContext,
                                                TimeHelper timeHelper, ScheduledServiceManager scheduledServiceManager,
                                                SdkManager sdkManager, SurveyNotificationManager surveyNotificationManager,
                                                ConfigProvider configProvider, SurveyValidator surveyValidator,
                                                NotificationSender notificationSender,
                                                NotificationRefresherController notificationRefresherController,
                                                SurveyNotificationEventsManager eventsManager, SurveyAvailabilityDownloader surveyAvailabilityDownloader){
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
        this.scheduledServiceManager = scheduledServiceManager;
        this.sdkManager = sdkManager;
        this.surveyNotificationManager = surveyNotificationManager;
        this.configProvider = configProvider;
        this.surveyValidator = surveyValidator;
        this.notificationSender = notificationSender;
        this.notificationRefresherController = notificationRefresherController;
        this.eventsManager = eventsManager;
        this.surveyAvailabilityDownloader = surveyAvailabilityDownloader;
    }


    private void saveEvent(String surveyId, int actionId, String redirectHandler) {
        // The timestamp is taken when the event is saved, not when the pass started.
        SurveyNotificationEvent event = new SurveyNotificationEvent(surveyId, actionId, timeHelper.getCurrentTimeInMills(), redirectHandler);
        eventsManager.saveNotificationEvent(event);
    }

    public boolean areNotificationsEnabled(QuinoaContext quinoaContext){
        // Reflects the user's app-level notification setting, which is separate from the SDK
        // opt-out checked by canShowSurveyNotifications.
        return quinoaContext.getNotificationManagerCompat().areNotificationsEnabled();
    }

    public void doJob() {
        Calendar currentTime = Calendar.getInstance();
        // Both hours fall back to -1 when absent from the NOTIFICATION config.
        int startHour = getRestrictedTimeHour(configProvider, "restrictedStartTimeHour");
        int endHour = getRestrictedTimeHour(configProvider, "restrictedEndTimeHour");
        if (!timeHelper.isWithinRestrictedTimeWindow(currentTime, startHour, endHour)) {
            // Loaded before the download so the old survey id can be compared with the new one,
            // and so early exits can name it in their events.
            SurveyNotification notification = surveyNotificationManager.loadNotification();

            Sense360Survey sense360Survey = surveyAvailabilityDownloader.download();

            // Only parseResponse yields null here, for a non-2xx reply or an unreadable body;
            // request-building and network failures arrive as a non-null fallback survey and go on
            // below.
            if (sense360Survey == null) {
                TRACER.traceError(new Exception("Survey Availability notification returned null. Skipping execution..."));

                saveEvent(notification.getId(), SurveyNotificationEventType.SURVEY_NOTIFICATION_NULL.getActionId(), notification.getRedirectHandler());
                scheduledServiceManager.saveLastExecutionTime(SurveyAvailabilityNotificationRefresherWorker.TAG);
                return;
            }

            // This must run before updateQuinoaNotification, which overwrites the stored id; after
            // that call the two ids would match.
            if (isNewSurvey(notification, sense360Survey)) {
                notificationRefresherController.restartRefreshCounter();
            }

            // When a survey is available this changes notification in place, so every event saved
            // below carries the new survey's id.
            boolean canUpdateNotification = updateQuinoaNotification(sense360Survey, notification);
            // The downloaded survey is saved even when it is unavailable, and before any of the
            // checks below can return.
            surveyNotificationManager.saveNotification(sense360Survey);

            if (!canUpdateNotification) {
                // An unavailable survey also takes down a notification already on screen; the two
                // trace lines differ only in whether a clear was issued.
                if (checkAndRemoveNotification()) {
                    TRACER.trace("Survey Availability notification missing required fields. Removing existing notification and skipping execution...");
                } else {
                    TRACER.trace("Survey Availability notification missing required fields. Skipping execution...");
                }
                saveEvent(notification.getId(), SurveyNotificationEventType.SURVEY_NOTIFICATION_MISSING.getActionId(), notification.getRedirectHandler());
                scheduledServiceManager.saveLastExecutionTime(SurveyAvailabilityNotificationRefresherWorker.TAG);
                return;
            }

            // The checks run in this order: SDK opt-out, app permission, then validity. Each
            // failure saves its own event type and stamps only the worker tag, so the send
            // interval still counts from the last real send.
            if (!sdkManager.canShowSurveyNotifications()){
                TRACER.trace("Showing survey notifications is disabled. Skipping execution...");

                saveEvent(notification.getId(), SurveyNotificationEventType.USER_OPTED_OUT.getActionId(), notification.getRedirectHandler());
                scheduledServiceManager.saveLastExecutionTime(SurveyAvailabilityNotificationRefresherWorker.TAG);
                return;
            }

            if (!areNotificationsEnabled(quinoaContext)) {
                TRACER.trace("Notifications are disabled for this application. Skipping execution...");

                saveEvent(notification.getId(), SurveyNotificationEventType.PERMISSION_DENIED.getActionId(), notification.getRedirectHandler());
                scheduledServiceManager.saveLastExecutionTime(SurveyAvailabilityNotificationRefresherWorker.TAG);
                return;
            }

            if (!surveyValidator.isValidToShow(notification)) {
                TRACER.trace("No valid notification found. Skipping execution...");

                saveEvent(notification.getId(), SurveyNotificationEventType.INVALID_NOTIFICATION.getActionId(), notification.getRedirectHandler());
                scheduledServiceManager.saveLastExecutionTime(SurveyAvailabilityNotificationRefresherWorker.TAG);
                return;
            }

            // Read once here and used by both the send branch and the refresh branch.
            RealTimeSurveysSettings settings = getRealTimeSurveysSettings();

            // Measured from this class's TAG, which only a full send stamps, so refreshes do not
            // push the next full send back.
            if (hasNotificationIntervalPassedBeforeSending(notification)) {
                TRACER.trace("Survey notification interval passed, attempting to send survey notification");

                // Sends unless real-time surveys are enabled while survey notifications are off.
                // For example, enabled=false sends either way, and enabled=true with
                // notifications=false does not.
                if (!settings.getRealTimeSurveysEnabled() || settings.getSurveyNotificationsEnabled()) {
                    TRACER.trace("Sending notification");
                    notificationSender.send(notification);
                    // A full send gives the next interval a fresh set of refreshes.
                    notificationRefresherController.restartRefreshCounter();
                    notifyClients(new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT"));

                    saveEvent(notification.getId(), SurveyNotificationEventType.ACTION_SENT.getActionId(), notification.getRedirectHandler());
                    scheduledServiceManager.saveLastExecutionTime(SurveyAvailabilityNotificationRefresherWorker.TAG);
                    // Stamping TAG restarts the send interval, and only this branch does it.
                    scheduledServiceManager.saveLastExecutionTime(TAG);
                } else {
                    TRACER.trace("Real Time Surveys config has disabled notifications");

                    // Records ACTION_SENT although nothing was sent, and stamps neither tag, so
                    // the next pass again finds the interval passed.
                    saveEvent(notification.getId(), SurveyNotificationEventType.ACTION_SENT.getActionId(), notification.getRedirectHandler());
                }

            } else {
                TRACER.trace("Survey notification interval has not passed, checking for refreshes");

                // Between full sends the same notification is re-sent until exhaustedRefreshes
                // returns true; once it does, no event is saved.
                if (!notificationRefresherController.exhaustedRefreshes()) {
                    TRACER.trace("Attempting to refresh notification");

                    if (!settings.getRealTimeSurveysEnabled() || settings.getSurveyNotificationsEnabled()) {
                        TRACER.trace("Refreshing notification");
                        notificationSender.send(notification);
                        // Counted only when a refresh was actually sent, so a pass blocked by
                        // config does not use up a refresh.
                        notificationRefresherController.incrementCurrentRefreshes();
                    } else {
                        TRACER.trace("Real Time Surveys config has disabled notifications");
                    }

                    // Saved whether or not the refresh was sent; neither tag is stamped on this
                    // branch.
                    saveEvent(notification.getId(), SurveyNotificationEventType.ACTION_REFRESHED.getActionId(), notification.getRedirectHandler());

                } else {
                    TRACER.trace("Not refreshing notification because exhausted notification refreshes");
                }
            }
        } else {
            TRACER.trace("Not checking for or showing notification since inside of restricted time window");
        }
    }

    private boolean isNewSurvey(SurveyNotification notification, Sense360Survey sense360Survey) {
        // False when no id is stored, so the first survey ever seen does not restart the counter.
        return sense360Survey != null && notification != null && notification.getId() != null && !notification.getId().equals(sense360Survey.getSurveyId());
    }

    private boolean updateQuinoaNotification(Sense360Survey sense360Survey, SurveyNotification triggeredSurvey) {
        boolean canShowNotification = false;
        // Fields are copied only when the survey is available; otherwise the notification keeps
        // its earlier content, and false sends doJob down the missing-fields path.
        if (sense360Survey.getSurveyAvailable()) {
            triggeredSurvey.setId(sense360Survey.getSurveyId());
            triggeredSurvey.setUrl(sense360Survey.getSurveyUrl());
            triggeredSurvey.setTitle(sense360Survey.getSurveyTitle());
            triggeredSurvey.setText(sense360Survey.getSurveyDescription());
            triggeredSurvey.setProjectId(sense360Survey.getProjectId());
            triggeredSurvey.setLengthOfInterview(sense360Survey.getLengthOfInterview());
            triggeredSurvey.setThirdPartyUserId(sense360Survey.getThirdPartyUserId());
            canShowNotification = true;
        }
        return canShowNotification;
    }

    private boolean checkAndRemoveNotification() {
        boolean removed = false;

        // && binds before ||, so from API 23 on the notification is cleared only if one is
        // showing, while below 23 clear is always called and reported as removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationSender.isShowingANotification() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationSender.clearNotification();
            removed = true;
        }

        return removed;
    }

    private int getRestrictedTimeHour(ConfigProvider configProvider, String restrictedKey) {
        // -1 is the fallback when the key is missing; intValue unboxes the config value.
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, restrictedKey, Integer.valueOf(-1)).intValue();
    }

    /**
     * The interval is in seconds, as the scheduler reads it, and the comparison is strict. Example:
     * last send at 1,000 ms, now 3,601,000 ms, interval 3,600 s gives a difference of 3,600,000 ms,
     * which is not greater, so the interval has not passed.
     */
    public boolean hasNotificationIntervalPassedBeforeSending(SurveyNotification notification) {
        long lastExecutionTime = scheduledServiceManager.getLastExecutionTime(TAG);
        long currentTime = timeHelper.getCurrentTimeInMills();
        TRACER.trace("notification.getInterval = " + notification.getInterval());
        return currentTime - lastExecutionTime > notification.getInterval() * TimeConstants.SECOND.numMs();
    }

    private void notifyClients(Intent intent) {
        PackageInfo packageInfo = quinoaContext.getPackageInfo();
        // Same package restriction as the downloader's broadcast: limited to this app when package
        // info is known.
        if (packageInfo != null) {
            intent.setPackage(packageInfo.packageName);
        }
        quinoaContext.sendBroadcast(intent);
    }

    public RealTimeSurveysSettings getRealTimeSurveysSettings() {
        return sdkManager.getRealTimeSurveysConfig().getSettings();
    }

}
