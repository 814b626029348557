/*
 * Builds a SurveyGeofenceDetector by creating each of its collaborators from one QuinoaContext and
 * passing them into the detector's constructor. The two public static create methods wrap the
 * scheduler and user data manager construction, and build obtains those two through them rather
 * than constructing them inline.
 */
package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;

public final class SurveyGeofenceDetectorBuilder {

    public static SurveyGeofenceDetector build(QuinoaContext quinoaContext) {

        // Injected into SurveyGeofenceNotifySender
        final SurveyApiHelper surveyApiHelper = new SurveyApiHelper();

        // only injected into SurveyGeofenceDetector
        final PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);

        // only injected into SurveyGeofenceNotifySender
        final UserDataManager userDataManager = createUserDataManager(quinoaContext);

        // Injected into SurveyGeofenceManager
        final SurveyGeofenceStore surveyGeofenceStore = new SurveyGeofenceStore(quinoaContext, new TimeHelper());
        // The manager wraps the first store, and the detector's constructor copies its three
        // trigger lists from this manager once, when the detector is built.
        final SurveyGeofenceManager surveyGeofenceManager = new SurveyGeofenceManager(surveyGeofenceStore);

        final SurveyGeofenceNotifySender surveyGeofenceNotifySender = new SurveyGeofenceNotifySender(quinoaContext, userDataManager, surveyApiHelper);

        // Injected into SurveyGeofenceDetector
        final SurveyGeofenceStore detectorSurveyGeofenceStore = new SurveyGeofenceStore(quinoaContext, new TimeHelper());
        final SdkManager sdkManager = new SdkManager(quinoaContext);

        // The detector receives a second store instance, not the one behind the manager, and uses
        // it for arrival times, update times and stored trigger list updates.
        return new SurveyGeofenceDetector(surveyGeofenceManager, periodicServiceScheduler,
                surveyGeofenceNotifySender, detectorSurveyGeofenceStore, sdkManager);
    }

    /**
     * Delegates to PeriodicServiceSchedulerBuilder with the same context.
     */
    public static PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }

    public static UserDataManager createUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }
}
