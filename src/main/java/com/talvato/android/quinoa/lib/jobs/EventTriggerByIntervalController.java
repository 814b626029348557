package com.talvato.android.quinoa.lib.jobs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * The {@link EventTriggerByIntervalController} is responsible for keeping track of the last time an event was triggered, and checking if we should trigger it again for the given interval.
 */

public class EventTriggerByIntervalController {

    public final static String LAST_TRIGGER_TIME_SUFFIX = "_last_trigger_time";

    public SharedPreferences preferences;
    public TimeHelper timeHelper;

    public EventTriggerByIntervalController(@NonNull QuinoaContext quinoaContext, @NonNull TimeHelper timeHelper) {
        this.preferences = quinoaContext.getDefaultSharedPreferences();
        this.timeHelper = timeHelper;
    }

    /**
     * True when no time is stored (default 0) or when intervalInMS has passed. E.g. last 1000, now
     * 61000, interval 60000 gives true. A clock moved backwards gives a negative duration and
     * returns false.
     */
    public boolean canTrigger(@NonNull String eventType, long intervalInMS) {
        long lastTriggerTime = preferences.getLong(eventType + LAST_TRIGGER_TIME_SUFFIX, 0);
        long durationSinceLastTrigger = timeHelper.getCurrentTimeInMills() - lastTriggerTime;
        return lastTriggerTime == 0 || durationSinceLastTrigger >= intervalInMS;
    }

    public void setTriggered(@NonNull String eventType) {
        long eventTriggeredTime = timeHelper.getCurrentTimeInMills();
        String lastTriggerKey = eventType + LAST_TRIGGER_TIME_SUFFIX;
        // apply() writes to disk asynchronously, but the in-memory value is updated at once.
        preferences.edit().putLong(lastTriggerKey, eventTriggeredTime).apply();
    }
}
