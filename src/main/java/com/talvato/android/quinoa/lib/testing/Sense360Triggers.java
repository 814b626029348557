package com.talvato.android.quinoa.lib.testing;

import android.content.Context;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigFilePathHelper;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.helpers.ManifestMetaDataHelper;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceSchedulerBuilder;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.util.List;

/**
 * Contains a collection of operations that trigger
 * specific functionality in the SDK.
 */
public final class Sense360Triggers {

    /**
     * Triggers a job to download config immediately.
     * @param context the context
     */
    public static void triggerInstantConfigDownload(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // Each trigger builds a new scheduler; none is kept between calls.
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        periodicServiceScheduler.triggerInstantConfigDownloading(true, null);
    }

    /**
     * This is the single construction point for the schedulers used by every trigger in this
     * class.
     */
    public static PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext) {
        return PeriodicServiceSchedulerBuilder.build(quinoaContext);
    }

    /**
     * Triggers the annotating flow for events.
     * @param context the context
     */
    public static void triggerInstantEventAnnotating(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        periodicServiceScheduler.triggerInstantVisitAnnotating(false);
    }

    /**
     * Triggers the upload event flow.
     * @param context the context
     */
    public static void triggerInstantEventUploading(Context context){
        QuinoaContext quinoaContext = new QuinoaContext(context);
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        periodicServiceScheduler.triggerInstantEventUploading(false, true);
    }

    /**
     * Immediately triggers a heartbeat.
     * @param context the context
     */
    public static void triggerInstantHeartbeat(Context context){
        QuinoaContext quinoaContext = new QuinoaContext(context);
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        periodicServiceScheduler.triggerInstantHeartbeat();
    }

    /**
     * Retrieves the user id for the current Quinoa SDK context.
     * @return the user id
     */
    public static String getUserId(Context context) {
        // Null or empty before the SDK has started; autoSetThirdPartyUserId treats either as "not
        // started".
        QuinoaContext quinoaContext = new QuinoaContext(context);
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        return userDataManager.getUserId();
    }

    /**
     * Retrieves the current config file in string format.
     * @return the config string
     */
    public static String getConfigString(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        ConfigFileReader configFileReader = new ConfigFileReader();
        ConfigFilePathHelper configFilePathHelper = new ConfigFilePathHelper(new ManifestMetaDataHelper());
        // The path depends on the app's manifest meta-data, read through ManifestMetaDataHelper.
        String configFilePath = configFilePathHelper.getConfigFilePath(quinoaContext);
        // Returns the raw JSON text without parsing, so a malformed file is returned as is.
        return configFileReader.loadJsonString(configFilePath);
    }

    /**
     * Checks whether the current running SDK instance is in debug mode or not.
     * @return true, if the SDK is in debug mode, otherwise false.
     */
    public static boolean isInDebugMode(Context context) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        return sdkManager.isInDebugMode();
    }

    /**
     * Returns the visit event with the given correlation id.
     * @param context the context
     * @param id the id
     * @return the event
     */
    public static VisitEvent getVisitByCorrelationId(Context context, String id) {
        // A new VisitEventsManager is built from the plain Context on every call; no instance is
        // shared.
        return new VisitEventsManager(context).getVisitEventByCorrelationId(id);
    }

    /**
     * Retrieves a number of hours (from now) worth of visit events.
     * @param numHours for example, say 3, then all events that happened in the last 3 hours.
     * @return a list of {@link VisitEvent}
     */
    public static List<VisitEvent> getVisitEventsWithinNumberOfHours(Context context, int numHours) {
        // Counted back from the current time: with numHours = 3, events from the last three hours
        // are returned.
        return new VisitEventsManager(context).getVisitEventsWithinNumberOfHours(numHours);
    }

    /**
     * Retrieves real {@link VisitEvent}s.
     * @param context the application's context
     * @return a list of real {@link VisitEvent}s
     */
    public static List<VisitEvent> getRealVisitEvents(Context context) {
        return new VisitEventsManager(context).getRealVisitEvents();
    }

    /**
     * Adds a visit event.
     * @param context the application's context
     * @param visitEvent the visit event to add
     */
    public static void addVisitEvent(Context context, VisitEvent visitEvent) {
        new VisitEventsManager(context).addVisitEvent(visitEvent);
    }

    /**
     * Updates a specific visit event.
     * @param context the application's context
     * @param visitEvent the event to update.
     */
    public static boolean updateVisitEvent(Context context, VisitEvent visitEvent) {
        // Returns the manager's boolean result unchanged.
        return new VisitEventsManager(context).updateVisitEvent(visitEvent);
    }

    /**
     * Runs the personalized places identification verification.
     * @param context the application's context
     * @param lat the latitude of the place
     * @param lng the longitude of the place
     * @param radius the radius
     * @param spendingThreshold the spending threshold
     */
    public static void triggerInstantPersonalizedPlacesIdentifier(
            Context context,
            double lat,
            double lng,
            double radius,
            double spendingThreshold) {
        // Delegates directly; the testing notification channel is created inside the delegate
        // before verification starts.
        Sense360Testing.verifyPersonalizedPlacesIdentification(context, lat, lng, radius, spendingThreshold);
    }
}
