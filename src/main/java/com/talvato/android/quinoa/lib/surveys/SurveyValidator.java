package com.talvato.android.quinoa.lib.surveys;

import android.text.TextUtils;

/**
 * Validates downloaded surveys and survey notifications before they are stored or shown.
 */
public class SurveyValidator {

    /**
     * A survey is valid when it is available and has a URL. The id may be missing, since
     * SurveyNotificationStore stores DEFAULT_SURVEY_ID in its place.
     */
    public boolean isValid(Sense360Survey survey) {
        return survey != null
                && survey.getSurveyAvailable()
                && !TextUtils.isEmpty(survey.getSurveyUrl());
    }

    /**
     * The notification settings from config need a title and a text. The redirect handler may be
     * missing, but otherwise must be one that NotificationEventUploaderTask can upload.
     */
    public boolean isValid(SurveyNotification notification) {
        return notification != null
                && !TextUtils.isEmpty(notification.getTitle())
                && !TextUtils.isEmpty(notification.getText())
                && isRedirectHandlerValid(notification.getRedirectHandler());
    }

    /**
     * A notification can be shown once the settings are valid and a survey has filled in its id
     * and URL. Null is not valid to show.
     */
    public boolean isValidToShow(SurveyNotification notification) {
        return isValid(notification)
                && !TextUtils.isEmpty(notification.getId())
                && !TextUtils.isEmpty(notification.getUrl());
    }

    private boolean isRedirectHandlerValid(String redirectHandler) {
        return redirectHandler == null
                || NotificationSender.SENSE360_REDIRECT_HANDLER.equals(redirectHandler)
                || NotificationSender.APP_REDIRECT_HANDLER.equals(redirectHandler);
    }
}
