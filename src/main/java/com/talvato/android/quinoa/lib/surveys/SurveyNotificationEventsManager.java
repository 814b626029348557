package com.talvato.android.quinoa.lib.surveys;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores survey notification events in shared preferences
 */
public class SurveyNotificationEventsManager {
    public static final String NOTIFICATION_EVENTS_STORE = "QuinoaNotificationEvents";
    public static final String NOTIFICATION_EVENTS_KEY = "notification_events";

    public SharedPreferences preferences;
    public TimeHelper timeHelper;

    /**
     * Construct an events manager
     * @param quinoaContext context used to open the preferences
     * @param timeHelper system time on quinoa time management
     */
    public SurveyNotificationEventsManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(NOTIFICATION_EVENTS_STORE);
        this.timeHelper = timeHelper;
    }

    /**
     * load sets from preference for all notification events
     * @return all the stored notification events
     */
    private Set<SurveyNotificationEvent> loadSet() {
        // A missing key yields "[]", so the first load returns an empty set rather than null.
        String eventString = preferences.getString(NOTIFICATION_EVENTS_KEY, "[]");
        // The anonymous TypeToken subclass keeps the element type, so Gson builds
        // SurveyNotificationEvent objects inside a HashSet.
        Type typeOfSet = new TypeToken<HashSet<SurveyNotificationEvent>>() {
        }.getType();
        // The set relies on SurveyNotificationEvent equals and hashCode, so events matching on all
        // four fields collapse into one entry.
        return GlobalGson.INSTANCE.fromJson(eventString, typeOfSet);
    }

    /**
     * Saves sets into preference for all notification events
     * @param events the notification events to store
     */
    private void saveSet(Set<SurveyNotificationEvent> events) {
        String json = GlobalGson.INSTANCE.toJson(events);
        // apply() writes to disk asynchronously, but later reads through the same preferences
        // object see the new value at once.
        preferences.edit().putString(NOTIFICATION_EVENTS_KEY, json).apply();
    }

    /**
     * Return all the saved notification events into sets
     * @return all the saved events notifications
     */
    public Set<SurveyNotificationEvent> getAllNotificationEvents() {
        return loadSet();
    }

    /**
     * Removing a notification event based on the parameter entered for the event
     * @param notificationEvent this is the parameter entered for an specific event
     */
    public void removeNotificationEvent(SurveyNotificationEvent notificationEvent) {
        // Each change reads the full set, edits it and rewrites it. Removal matches on all four
        // fields through equals.
        Set<SurveyNotificationEvent> events = loadSet();
        events.remove(notificationEvent);
        saveSet(events);
    }

    /**
     * Removing all notification event based on the parameter entered for the event
     * @param notificationEvents this is the parameter entered
     */
    public void removeNotificationEvents(Set<SurveyNotificationEvent> notificationEvents) {
        Set<SurveyNotificationEvent> events = loadSet();
        for (SurveyNotificationEvent notificationEvent : notificationEvents) {
            events.remove(notificationEvent);
        }
        saveSet(events);
    }

    /**
     * Saving a notification event based on the parameter entered for the event
     * @param notificationEvent this is the parameter entered
     */
    public void saveNotificationEvent(SurveyNotificationEvent notificationEvent) {
        Set<SurveyNotificationEvent> events = loadSet();
        events.add(notificationEvent);
        saveSet(events);
    }

    /**
     * Saving removed notification
     * @param notificationId the notification event removed
     */
    public void saveNotificationRemovedEvent(String notificationId) {
        // A removal event carries the current time and no redirect handler.
        SurveyNotificationEvent notificationEvent = new SurveyNotificationEvent(
                notificationId, SurveyNotificationEventType.REMOVED.getActionId(), timeHelper.getCurrentTimeInMills(), null);
        saveNotificationEvent(notificationEvent);
    }

}
