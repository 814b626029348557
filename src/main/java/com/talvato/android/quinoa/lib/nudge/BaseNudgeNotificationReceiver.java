/*
 * Gives nudge notification receivers one logEvent method, which records an event without location
 * through the general event logger.
 */
package com.talvato.android.quinoa.lib.nudge;

import com.talvato.android.quinoa.lib.BaseAsyncReceiver;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

/**
 * Base of the receivers for the nudge notification's click and dismiss intents.
 */
public abstract class BaseNudgeNotificationReceiver extends BaseAsyncReceiver {

    public BaseNudgeNotificationReceiver(String tag) {
        super(tag);
    }

    /**
     * Passes all four arguments unchanged to logNoLoc.
     */
    public void logEvent(EventTypes event, Class<?> aClass, String methodName, String message) {
        GeneralEventLogger.INSTANCE.logNoLoc(event, aClass, methodName, message);
    }
}
