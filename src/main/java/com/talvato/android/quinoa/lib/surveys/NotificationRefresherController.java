/*
 * Keeps a refresh count in default shared preferences and compares it with the maxRefreshes value
 * in the notification config. Callers increment the count per refresh and reset it to zero to
 * start over.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

/**
 * Counts the survey notification refreshes and compares them with the maximum number of refreshes
 * indicated in the notification config by "maxRefreshes".
 */

public class NotificationRefresherController {

    public static final String CURRENT_REFRESHES_KEY = "current_notification_refreshes";
    public static final String TAG = NotificationRefresherController.class.getSimpleName();
    public static final Tracer TRACER = new Tracer(TAG);
    /**
     * With this default, a config lacking maxRefreshes makes exhaustedRefreshes true from the
     * start, since 0 >= 0.
     */
    public static final int DEFAULT_MAX_REFRESHES = 0;
    public static final int DEFAULT_REFRESH_INTERVAL_HOURS = -1;

    public QuinoaContext quinoaContext;
    public ConfigProvider configProvider;

    public NotificationRefresherController(QuinoaContext quinoaContext, ConfigProvider configProvider) {
        this.quinoaContext = quinoaContext;
        this.configProvider = configProvider;
    }

    private int getCurrentRefreshes() {
        SharedPreferences defaultSharedPreferences = quinoaContext.getDefaultSharedPreferences();
        return defaultSharedPreferences.getInt(CURRENT_REFRESHES_KEY, 0);
    }

    private int getMaxRefreshes() {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                "maxRefreshes", DEFAULT_MAX_REFRESHES);
    }

    private void setCurrentRefreshes(int currentRefreshes) {
        SharedPreferences defaultSharedPreferences = quinoaContext.getDefaultSharedPreferences();
        defaultSharedPreferences.edit().putInt(CURRENT_REFRESHES_KEY, currentRefreshes).apply();
    }

    /**
     * For example, maxRefreshes 3 gives false at counts 0, 1 and 2, and true after the third
     * increment (3 >= 3). Both values are read fresh on each call, so a config change takes effect
     * at once.
     */
    public boolean exhaustedRefreshes() {
        return getCurrentRefreshes() >= getMaxRefreshes();
    }

    /**
     * Reads the stored count, which is 0 when nothing is stored, and writes back that value plus
     * one.
     */
    public void incrementCurrentRefreshes() {
        setCurrentRefreshes(getCurrentRefreshes() + 1);
    }

    public void restartRefreshCounter() {
        TRACER.trace("Restarting counter.");
        setCurrentRefreshes(0);
    }
}
