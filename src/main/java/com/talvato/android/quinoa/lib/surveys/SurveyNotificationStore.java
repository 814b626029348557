/*
 * Keeps the current survey notification as flat key/value entries in a multi-process
 * SharedPreferences file. The two save overloads write separate sets of keys. A Sense360Survey
 * supplies id, URL, project id, interview length and third-party user id, while a
 * SurveyNotification supplies title, text, interval and redirect handler. load merges both sets
 * into one SurveyNotification, and getSurvey rebuilds a Sense360Survey from the survey-side keys.
 * clear wipes both sets at once.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;

/**
 * Stores the current survey notification in shared preferences
 */
public class SurveyNotificationStore {
    public static final String SURVEY_NOTIFICATION_ID_KEY = "survey_notification_id";
    public static final String SURVEY_NOTIFICATION_TITLE_KEY = "survey_notification_title";
    public static final String SURVEY_NOTIFICATION_TEXT_KEY = "survey_notification_text";
    public static final String SURVEY_NOTIFICATION_URL_KEY = "survey_notification_url";
    public static final String SURVEY_NOTIFICATION_INTERVAL_KEY = "survey_notification_interval";
    public static final String SURVEY_NOTIFICATION_PROJECT_ID = "survey_notification_project_id";
    public static final String SURVEY_NOTIFICATION_LENGTH_OF_INTERVIEW = "survey_notification_length_of_interview";
    public static final String SURVEY_NOTIFICATION_THIRD_PARTY_USER_ID = "survey_notification_third_party_user_id";
    public static final String SURVEY_NOTIFICATION_REDIRECT_HANDLER = "survey_notification_redirect_handler";
    /**
     * Written as the id when the survey's id is null or empty, so a survey saved through
     * save(Sense360Survey) always leaves a non-empty id.
     */
    public static final String DEFAULT_SURVEY_ID = "SenseNA";

    public static final Tracer TRACER = new Tracer("SurveyNotificationStore");

    public SharedPreferences preferences;
    public SurveyValidator surveyValidator;

    public SurveyNotificationStore(QuinoaContext context,
                                   SurveyValidator surveyValidator,
                                   String notificationStoreName) {
        this.surveyValidator = surveyValidator;
        this.preferences = context.getMultiProcessSharedPreferences(notificationStoreName);
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Returns the caller's default only while no interval has been saved; once
     * save(SurveyNotification) has run, the stored value wins, and that value may be the scheduler
     * default written for a null interval.
     */
    public long getInterval(long defaultInterval) {
        return preferences.getLong(SURVEY_NOTIFICATION_INTERVAL_KEY, defaultInterval);
    }

    public Sense360Survey getSurvey() {
        String id = preferences.getString(SURVEY_NOTIFICATION_ID_KEY, null);
        String title = preferences.getString(SURVEY_NOTIFICATION_TITLE_KEY, null);
        String text = preferences.getString(SURVEY_NOTIFICATION_TEXT_KEY, null);
        String url = preferences.getString(SURVEY_NOTIFICATION_URL_KEY, null);
        String projectID = preferences.getString(SURVEY_NOTIFICATION_PROJECT_ID, null);
        // A missing interview length reads as 0 here, not the -1 that SurveyNotification's
        // six-argument constructor assigns.
        Integer interviewLength = preferences.getInt(SURVEY_NOTIFICATION_LENGTH_OF_INTERVIEW, 0);
        String thirdPartyUserId = preferences.getString(SURVEY_NOTIFICATION_THIRD_PARTY_USER_ID, null);

        Sense360Survey survey = new Sense360Survey(url, Boolean.TRUE, projectID, title, text, interviewLength, thirdPartyUserId, id);
        // Returns null instead of a survey that SurveyValidator rejects, so callers must handle a
        // null result.
        return surveyValidator.isValid(survey) ? survey : null;

    }

    /**
     * Always returns a new object, even from an empty store: missing strings come back null, the
     * interval falls back to the scheduler default and the interview length falls back to 0.
     */
    public SurveyNotification load() {
        String id = preferences.getString(SURVEY_NOTIFICATION_ID_KEY, null);
        String title = preferences.getString(SURVEY_NOTIFICATION_TITLE_KEY, null);
        String text = preferences.getString(SURVEY_NOTIFICATION_TEXT_KEY, null);
        String url = preferences.getString(SURVEY_NOTIFICATION_URL_KEY, null);
        // Uses the same fallback that save writes when the notification interval is null.
        long interval = preferences.getLong(SURVEY_NOTIFICATION_INTERVAL_KEY, PeriodicServiceScheduler.DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S);
        String redirectHandler = preferences.getString(SURVEY_NOTIFICATION_REDIRECT_HANDLER, null);
        String projectID = preferences.getString(SURVEY_NOTIFICATION_PROJECT_ID, null);
        Integer interviewLength = preferences.getInt(SURVEY_NOTIFICATION_LENGTH_OF_INTERVIEW, 0);
        String thirdPartyUserId = preferences.getString(SURVEY_NOTIFICATION_THIRD_PARTY_USER_ID, null);

        return new SurveyNotification(id, title, text, url, interval, redirectHandler, projectID, interviewLength, thirdPartyUserId);
    }

    public void save(Sense360Survey surveyNotification) {

        // Each save is committed with apply(), which updates the in-memory preferences at once and
        // writes to disk in the background.
        preferences.edit()
                .putString(SURVEY_NOTIFICATION_ID_KEY, TextUtils.isEmpty(surveyNotification.getSurveyId()) ? DEFAULT_SURVEY_ID : surveyNotification.getSurveyId())
                .putString(SURVEY_NOTIFICATION_URL_KEY, surveyNotification.getSurveyUrl())
                .putString(SURVEY_NOTIFICATION_PROJECT_ID, surveyNotification.getProjectId())
                .putInt(SURVEY_NOTIFICATION_LENGTH_OF_INTERVIEW, surveyNotification.getLengthOfInterview())
                .putString(SURVEY_NOTIFICATION_THIRD_PARTY_USER_ID, surveyNotification.getThirdPartyUserId())
                .apply();
    }

    public void save(SurveyNotification surveyNotification) {
        // Title, text and redirect handler are stored as given; the interval is the only value
        // defaulted here, replaced by the scheduler default when null so the key always holds a
        // number.
        preferences.edit()
                .putString(SURVEY_NOTIFICATION_TITLE_KEY, surveyNotification.getTitle())
                .putString(SURVEY_NOTIFICATION_TEXT_KEY, surveyNotification.getText())
                .putLong(SURVEY_NOTIFICATION_INTERVAL_KEY,
                        surveyNotification.getInterval() == null ? PeriodicServiceScheduler.DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S
                                : surveyNotification.getInterval()
                )
                .putString(SURVEY_NOTIFICATION_REDIRECT_HANDLER, surveyNotification.getRedirectHandler())
                .apply();
    }
}
