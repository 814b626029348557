/*
 * Assembles a PeriodicServiceScheduler from its collaborators, creating defaults for any manager
 * the caller leaves null and always building the survey geofence store and manager fresh.
 * ConfigProvider.INSTANCE and GeneralEventLogger.INSTANCE are shared singletons passed in rather
 * than created.
 */
package com.talvato.android.quinoa.lib.jobs;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceManager;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceStore;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.surveys.SurveyValidator;

/**
 * A class for building the scheduler
 */

public final class PeriodicServiceSchedulerBuilder {

    public static PeriodicServiceScheduler build(QuinoaContext quinoaContext) {
        // Passes null for both managers, so the overload below creates a default instance of each.
        return build(quinoaContext, null, null);
    }

    public static PeriodicServiceScheduler build(QuinoaContext quinoaContext, ScheduledServiceManager scheduledServiceManager,
                                                 SurveyNotificationManager surveyNotificationManager) {
        ScheduledServiceManager theScheduledServiceManager = scheduledServiceManager;
        // A null argument is replaced by a new manager backed by a fresh TimeHelper, so callers
        // only pass one when they need a specific instance.
        if (null == theScheduledServiceManager) {
            theScheduledServiceManager = new ScheduledServiceManager(quinoaContext, new TimeHelper());
        }
        SurveyNotificationManager theSurveyNotificationManager = surveyNotificationManager;
        if (null == theSurveyNotificationManager) {
            theSurveyNotificationManager = new SurveyNotificationManager(quinoaContext, new SurveyValidator());
        }
        // The geofence pair cannot be injected: every call builds a new store and a manager that
        // wraps it.
        SurveyGeofenceStore surveyGeofenceStore = new SurveyGeofenceStore(quinoaContext, new TimeHelper());
        SurveyGeofenceManager surveyGeofenceManager = new SurveyGeofenceManager(surveyGeofenceStore);

        return new PeriodicServiceScheduler(
                theScheduledServiceManager,
                theSurveyNotificationManager,
                ConfigProvider.INSTANCE,
                new SenseWorkScheduler(quinoaContext, GeneralEventLogger.INSTANCE),
                surveyGeofenceManager);
    }
}
