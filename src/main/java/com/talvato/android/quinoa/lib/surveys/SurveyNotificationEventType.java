package com.talvato.android.quinoa.lib.surveys;

/**
 * Library of event types
 */
public enum SurveyNotificationEventType {
    /**
     * Action ids are copied into SurveyNotificationEvent.actionId and persisted, so existing
     * numbers must not be reassigned.
     */
    ACTION_SENT(1),
    ACTION_CLICKED(2),
    ACTION_CANCELED(3),
    ACTION_REFRESHED(4),
    INVALID_NOTIFICATION(5),
    USER_OPTED_OUT(6),
    PERMISSION_DENIED(7),
    REMOVED(8),
    SURVEY_NOTIFICATION_MISSING(9),
    SURVEY_NOTIFICATION_NULL(10);

    public final int actionId;

    private SurveyNotificationEventType(int actionId) {
        this.actionId = actionId;
    }

    /**
     * return the action ID of the notification
     * @return return current action id
     */
    public int getActionId() {
        return actionId;
    }
}
