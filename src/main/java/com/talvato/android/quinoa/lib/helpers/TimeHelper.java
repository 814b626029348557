package com.talvato.android.quinoa.lib.helpers;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Clock access, kept in one class so it can be replaced in tests.
 */
public class TimeHelper {

    public long getCurrentTimeInMills() {
        return System.currentTimeMillis();
    }

    /**
     * @return The offset of the device's time zone from GMT now, daylight saving included.
     */
    public int getGmtOffsetInSeconds() {
        return TimeZone.getDefault().getOffset(getCurrentTimeInMills()) / 1000;
    }

    /**
     * Whether the time's hour lies in the window from startHour to endHour, both included. A window
     * whose start is after its end spans midnight (e.g. 22 to 6). Either hour -1 means no window.
     */
    public boolean isWithinRestrictedTimeWindow(Calendar time, int startHour, int endHour) {
        if (startHour == -1 || endHour == -1) {
            return false;
        }
        int hour = time.get(Calendar.HOUR_OF_DAY);
        if (startHour <= endHour) {
            return hour >= startHour && hour <= endHour;
        }
        return hour >= startHour || hour <= endHour;
    }
}
