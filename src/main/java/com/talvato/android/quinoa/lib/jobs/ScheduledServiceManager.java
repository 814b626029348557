/*
 * Records, per job identifier, when a scheduled service last ran and last succeeded, and uses the
 * last-run time to decide when that job should first fire after being scheduled. Timestamps live
 * in one named shared-preferences store under prefix-plus-identifier keys, with 0 meaning no
 * record. The compute methods read them through getLastExecutionTime and the save methods stamp
 * the current TimeHelper time, so first-fire computations only see runs that were stamped with
 * saveLastExecutionTime.
 */
package com.talvato.android.quinoa.lib.jobs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

/**
 * The {@link ScheduledServiceManager} is responsible for keeping track of last execution times of Scheduled service and is also responsible for computing the time for the first execution
 * for compatibility with Job Dispatchers and Workers
 */
public class ScheduledServiceManager {
    public static final String SCHEDULED_SERVICE_MANAGER_STORE = "ScheduledServiceManager";
    public static final String LAST_EXECUTION_TIME_PREFIX = "last_execution_time_";
    public static final String LAST_SUCCESS_EXECUTION_TIME_PREFIX = "last_success_execution_time_";

    public static final Tracer TRACER = new Tracer("ScheduledServiceManager");

    public SharedPreferences preferences;
    public TimeHelper timeHelper;


    public ScheduledServiceManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.preferences = quinoaContext.getMultiProcessSharedPreferences(SCHEDULED_SERVICE_MANAGER_STORE);
        this.timeHelper = timeHelper;
    }

    /**
     * Removes the last-run and last-success times of every identifier at once, so afterwards each
     * first-fire computation behaves as if the job had never run.
     */
    public void clearAllInfo() {
        preferences.edit()
                .clear()
                .apply();
    }

    public long computeFirstFireInSeconds(@NonNull String identifier, long schedulerPeriodSeconds) {
        long lastExecutionTimeMS = getLastExecutionTime(identifier);

        // With a previous execution, skip firing (-1) unless the next period is due within 5 seconds
        if (lastExecutionTimeMS != 0) {
            // Time left until one period after the last run: with a 3600 s period and the last run
            // 3598 s ago, 2 s remain, so the job fires in 5 s; if it ran 1000 s ago, 2600 s remain
            // and -1 is returned.
            long firstFireTimeInMS = TimeConstants.MILLISECOND.fromSeconds(schedulerPeriodSeconds) + lastExecutionTimeMS - timeHelper.getCurrentTimeInMills();
            long firstFireTimeInSeconds = TimeConstants.MILLISECOND.asSeconds(firstFireTimeInMS);
            if (firstFireTimeInSeconds >= 5) {
                TRACER.trace("Computer First Fire for " + identifier + " NOT FIRING");
                return -1;
            }
        }

        TRACER.trace("Computer First Fire for " + identifier + " at " + 5 + "s");
        return 5;
    }

    public long computeFirstFireTimeInMillis(String identifier, long firstFireInMillis) {
        // With no record the last-run time is 0, so the sum is just firstFireInMillis; the result
        // is never earlier than the current time, since a past target is replaced by now.
        long scheduledTime = getLastExecutionTime(identifier) + firstFireInMillis;
        long currentTime = timeHelper.getCurrentTimeInMills();
        if (scheduledTime > currentTime) {
            TRACER.trace("Computer First Fire for " + identifier + " at " + scheduledTime + "ms"  + " restricted time window cause");
            return scheduledTime;
        }

        TRACER.trace("Computer First Fire for " + identifier + " at " + timeHelper.getCurrentTimeInMills() + "ms");
        return timeHelper.getCurrentTimeInMills();
    }

    public long computeFirstFireTimeInMillis(@NonNull String identifier, long firstFireInMillis, int startHour24, int endHour24) {
        long scheduledTime = computeFirstFireTimeInMillis(identifier, firstFireInMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(scheduledTime);
        if (timeHelper.isWithinRestrictedTimeWindow(calendar, startHour24, endHour24)) {
            TRACER.trace("Scheduled time is within restricted time window [" + startHour24 + "," + endHour24 + "]. Adjusting...");
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Moves the time to the hour after endHour24, with minutes and seconds then zeroed:
            // with endHour24 7, 03:20 becomes 08:00 the same day, while a time whose hour is past
            // 7, such as 23:10, becomes 08:00 the next day.
            if (hour <= endHour24) {
                calendar.add(Calendar.HOUR_OF_DAY, (endHour24 - hour) + 1);
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, endHour24 + 1);
            }
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            TRACER.trace("Computer First Fire for " + identifier + " at " + timeHelper.getCurrentTimeInMills() + "ms"  + " restricted time window cause");
            return calendar.getTimeInMillis();
        }

        TRACER.trace("Computer First Fire for " + identifier + " at " + scheduledTime + "ms");
        return scheduledTime;

    }

    /**
     * Returns 0 when the identifier has never been saved, which the first-fire methods treat as no
     * previous run.
     */
    public long getLastExecutionTime(@NonNull String identifier) {
        return preferences.getLong(LAST_EXECUTION_TIME_PREFIX + identifier, 0);
    }

    public long getLastSuccessExecutionTime(@NonNull String identifier) {
        return preferences.getLong(LAST_SUCCESS_EXECUTION_TIME_PREFIX + identifier, 0);
    }

    /**
     * Stores the current time, not the time the job was scheduled for; apply() updates the
     * in-memory preferences at once and writes to disk asynchronously.
     */
    public void saveLastExecutionTime(@NonNull String identifier) {
        TRACER.trace("Saving last execution time for " + identifier);
        preferences.edit()
                .putLong(LAST_EXECUTION_TIME_PREFIX + identifier, timeHelper.getCurrentTimeInMills())
                .apply();
    }

    public void saveLastSuccessExecutionTime(@NonNull String identifier) {
        TRACER.trace("Saving last success execution time for " + identifier);
        preferences.edit()
                .putLong(LAST_SUCCESS_EXECUTION_TIME_PREFIX + identifier, timeHelper.getCurrentTimeInMills())
                .apply();
    }
}
