/*
 * Checks survey data before it reaches the shared-preferences store. Each saveNotification
 * overload asks SurveyValidator whether its object is valid, then either writes it through
 * SurveyNotificationStore or wipes the store. A Sense360Survey and a SurveyNotification fill
 * different keys of the same store, so a complete notification needs both saves. loadNotification
 * and getInterval then read back from that store.
 */
package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.ConfigurationInvalidException;

/**
 * Survey Notification Manager handles all function calls related to the Manager.
 */
public class SurveyNotificationManager {
    public static final String CURRENT_SURVEY_NOTIFICATION_STORE_NAME = "com.talvato.current_survey_notification";
    public static final Tracer TRACER = new Tracer("SurveyNotificationManager");
    public SurveyValidator surveyValidator;
    public SurveyNotificationStore surveyNotificationStore;

    /**
     * Opens the store under CURRENT_SURVEY_NOTIFICATION_STORE_NAME, so every manager built through
     * this constructor shares one preferences file.
     */
    public SurveyNotificationManager(QuinoaContext context, SurveyValidator surveyValidator) {
        this(surveyValidator,
                new SurveyNotificationStore(context, surveyValidator, CURRENT_SURVEY_NOTIFICATION_STORE_NAME));
    }

    public SurveyNotificationManager(SurveyValidator surveyValidator,
                                     SurveyNotificationStore surveyNotificationStore) {
        this.surveyValidator = surveyValidator;
        this.surveyNotificationStore = surveyNotificationStore;
    }

    public long getInterval(long defaultInterval) {
        return surveyNotificationStore.getInterval(defaultInterval);
    }

    public SurveyNotification loadNotification() {
        return surveyNotificationStore.load();
    }

    public void saveNotification(Sense360Survey notification) {
        if (surveyValidator.isValid(notification)) {
            surveyNotificationStore.save(notification);
        } else {
            // A null input clears the store without tracing; only a non-null object that fails
            // validation is reported to the tracer.
            if (notification != null) {
                TRACER.traceError(new ConfigurationInvalidException("Survey is invalid"));
            }
            // clear() drops every key, including those written by the other overload, so one
            // invalid object removes the whole stored notification.
            surveyNotificationStore.clear();
        }
    }

    public void saveNotification(SurveyNotification notification) {
        if (surveyValidator.isValid(notification)) {
            surveyNotificationStore.save(notification);
        } else {
            if (notification != null) {
                TRACER.traceError(new ConfigurationInvalidException("SurveyNotification is invalid"));
            }
            surveyNotificationStore.clear();
        }
    }
}
