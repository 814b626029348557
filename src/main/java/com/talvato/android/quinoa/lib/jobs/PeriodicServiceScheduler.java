/*
 * Builds work requests for the library's background workers and hands them to SenseWorkScheduler,
 * either as repeating jobs or as one-off runs. Repeating intervals are read from the stored
 * configuration through ConfigProvider, falling back to the default constants declared here. A few
 * jobs use fixed intervals, or intervals held by the survey notification and geofence managers.
 * Each job is identified by its worker tag, which is also how cancelAll removes the jobs before
 * clearing ScheduledServiceManager's stored info. After a config download, updateAlarms compares
 * the incoming settings with the stored ones, reschedules only the jobs whose interval changed,
 * and then starts or cancels the notification availability refresher.
 */
package com.talvato.android.quinoa.lib.jobs;

import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadWorker;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigUpdate;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingWorker;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingWorker;
import com.talvato.android.quinoa.lib.heartbeat.HeartbeatWorker;
import com.talvato.android.quinoa.lib.permissions.LocationPermissionCheckerWorker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierWorker;
import com.talvato.android.quinoa.lib.surveys.NotificationEventUploaderWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyAvailabilityNotificationRefresherWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceDownloadWorker;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceManager;
import com.talvato.android.quinoa.lib.surveys.SurveyNotification;
import com.talvato.android.quinoa.lib.surveys.SurveyNotificationManager;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.visit.charging_detector.DeviceChargingDetectorWorker;
import com.talvato.android.quinoa.lib.visit.foregroundservice.detector.ForegroundServiceDetectorWorker;
import com.talvato.android.quinoa.lib.visitannotator.VisitAnnotatorWorker;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no state besides the five injected collaborators, and every schedule call reads the
 * configuration afresh, so the intervals used are whatever ConfigProvider and the managers hold at
 * call time.
 */
public class PeriodicServiceScheduler
{
    /**
     * Shared logger tagged with the simple class name, used for interval-change traces, the
     * geofence scheduling trace and the unknown-config-type warning.
     */
    public static final Tracer TRACER = new Tracer(PeriodicServiceScheduler.class.getSimpleName());

    /**
     * Generic constant that represent an unavailable interval
     */
    public static final long UNAVAILABLE_INTERVAL = -1L;

    /**
     * Fallback hour count for the refreshIntervalHours key of the NOTIFICATION config, which is 48
     * hours.
     */
    public static final int DEFAULT_REFRESH_INTERVAL_HOURS = 48;

    /**
     * The default interval between service communications
     */
    public static final long DEFAULT_HEARTBEAT_INTERVAL_SECS = 3600L;
    /**
     * The default interval between config file checks
     */
    public static final long DEFAULT_CONFIG_UPDATE_INTERVAL_S = 43200L;
    /**
     * The default interval between event upload intents being fired
     */
    public static final long DEFAULT_EVENT_UPLOAD_INTERVAL_S = 28800L;
    /**
     * The default interval between error uploads
     */
    public static final long DEFAULT_ERROR_UPLOAD_INTERVAL_S = 86400L;
    /**
     * The default interval between location permission check
     */
    public static final int DEFAULT_LOCATION_PERMISSION_CHECK_INTERVAL = 86400;
    /**
     * The default interval between foreground service checks
     */
    public static final long FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS = 3600L;
    /**
     * The default interval between device charging check
     */
    public static final long DEVICE_CHARGING_CHECKER_INTERVAL_SECS = 3600L;
    /**
     * The default interval between visit annotations
     */
    public static final long DEFAULT_VISIT_ANNOTATION_INTERVAL_S = 28800L;
    /**
     * The default interval between personalized places identification intents being fired
     */
    public static final long DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S = 86400L;
    /**
     * The default interval between notification availability checks
     */
    public static final long DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S = 10800L;
    /**
     * The default interval between event upload intents being fired for notifications
     */
    public static final long DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS = 172800L;

    /**
     * Within this class it is used only by cancelAll, which clears its stored info after all
     * worker tags have been cancelled.
     */
    public final ScheduledServiceManager scheduledServiceManager;
    /**
     * Supplies the survey notification interval. It is read with a caller-given fallback, and
     * isNotificationSettingsIntervalSet relies on that fallback to tell whether an interval is
     * stored.
     */
    public final SurveyNotificationManager notificationManager;
    /**
     * Source of both the stored config values and the values read from incoming
     * SensorConfigSettings in updateAlarm and updateAlarms.
     */
    public final ConfigProvider configProvider;
    /**
     * Every enqueue and cancel in this class goes through this scheduler, keyed by worker tag.
     */
    public final SenseWorkScheduler senseWorkScheduler;
    /**
     * Supplies the geofence download interval, which does not come from the general config.
     */
    public final SurveyGeofenceManager surveyGeofenceManager;

    /**
     * Only stores the collaborators and calls none of them, so nothing is scheduled until
     * enableAll or another schedule, enable or trigger method runs.
     */
    public PeriodicServiceScheduler(ScheduledServiceManager scheduledServiceManager,
                                    SurveyNotificationManager notificationManager,
                                    ConfigProvider configProvider,
                                    SenseWorkScheduler senseWorkScheduler,
                                    SurveyGeofenceManager surveyGeofenceManager) {
        this.scheduledServiceManager = scheduledServiceManager;
        this.notificationManager = notificationManager;
        this.configProvider = configProvider;
        this.senseWorkScheduler = senseWorkScheduler;
        this.surveyGeofenceManager = surveyGeofenceManager;
    }

    /**
     * Cancels all the scheduled alarm
     */
    public void cancelAll()
    {
        // Cancels every worker tag listed in cancelAllWorkers first, then wipes the manager's
        // stored info.
        cancelAllWorkers();
        
        scheduledServiceManager.clearAllInfo();
    }

    /**
     * Cancels periodic check for notifications' availability
     */
    public void cancelNotificationAvailabilityRefresher() {
        // One-off runs from triggerInstantNotificationAvailabilityChecking are built with this
        // same tag, so they are part of the tag this call cancels.
        senseWorkScheduler.cancelWorkByTag(SurveyAvailabilityNotificationRefresherWorker.TAG);
    }

    /**
     * Enables all functionality (services and alarms)
     */
    public void enableAll()
    {
        // Every schedule call below builds its request with false in the duplicate-flag position,
        // except scheduleSurveyGeofenceDownloading, which passes true.
        scheduleHeartbeat();
        scheduleVisitAnnotating();

        scheduleEventUploading();
        scheduleConfigDownloading();
        scheduleErrorUploading();
        schedulePersonalizedPlacesIdentification();

        // This step may enqueue nothing: it schedules only when the survey notification manager
        // reports a stored interval.
        scheduleNotificationAvailabilityRefresher();
        scheduleNotificationUploading();
        scheduleForegroundServiceDetector();
        scheduleChargingDetector();

        scheduleLocationPermissionCheck();

        scheduleSurveyGeofenceDownloading();
    }

    /**
     * Convenience overload that passes a flex interval of 0.
     */
    public void enableSurveyGeofenceDownloading(long interval, boolean isReplace) {
        enableSurveyGeofenceDownloading(interval, isReplace, 0);
    }

    /**
     * Whether the refresh interval for surveys has been set in the config.
     *
     * @return true if the was previously set, false otherwise
     */
    public boolean isNotificationRefreshIntervalSet() {
        // Uses -1 as the fallback, so an absent refreshIntervalHours key yields -1 and the result
        // is false. Any other stored value, including 0, counts as set.
        return UNAVAILABLE_INTERVAL != configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                "refreshIntervalHours",
                (int) UNAVAILABLE_INTERVAL);
    }

    /**
     * Whether the interval for surveys has been set
     *
     * @return true if the was previously set, false otherwise
     */
    public boolean isNotificationSettingsIntervalSet() {
        // Asks the manager for its interval with -1 as the fallback, so the result is false only
        // when that fallback comes back.
        return UNAVAILABLE_INTERVAL != notificationManager.getInterval(UNAVAILABLE_INTERVAL);
    }

    /**
     * Schedules or re-schedules alarm that checks if the device is charging
     */
    public void scheduleChargingDetector() {
        // Fixed at 3600 seconds, one hour, with no config key consulted.
        enableDeviceChargingDetector(DEVICE_CHARGING_CHECKER_INTERVAL_SECS, false);
    }

    /**
     * Schedules or re-schedules alarm for config file downloading
     */
    public void scheduleConfigDownloading()
    {
        // With no stored CONFIGURATION interval this uses 43200 seconds, which is 12 hours.
        long interval = getCurrentInterval(GeneralConfigType.CONFIGURATION, DEFAULT_CONFIG_UPDATE_INTERVAL_S);
        enableConfigDownloading(interval, false);
    }

    /**
     * Schedules or re-schedules alarm for error uploading
     */
    public void scheduleErrorUploading()
    {
        // With no stored ERROR_UPLOADING interval this uses 86400 seconds, which is 24 hours.
        long interval = getCurrentInterval(GeneralConfigType.ERROR_UPLOADING, DEFAULT_ERROR_UPLOAD_INTERVAL_S);

        enableErrorUploading(interval, false);
    }

    /**
     * Schedules or re-schedules intent firing to trigger event uploading
     */
    public void scheduleEventUploading()
    {
        // With no stored EVENT_UPLOAD interval this uses 28800 seconds, which is 8 hours.
        long interval = getCurrentInterval(GeneralConfigType.EVENT_UPLOAD, DEFAULT_EVENT_UPLOAD_INTERVAL_S);
        enableEventUploading(interval, false);
    }

    /**
     * Schedules the repeating foreground service detector task
     */
    public void scheduleForegroundServiceDetector() {
        // Fixed hourly interval, not read from config.
        enableForegroundServiceDetector(FOREGROUND_SERVICE_CHECKER_INTERVAL_SECS, false);
    }

    /**
     * Schedules or re-schedules intent firing to trigger heartbeating
     */
    public void scheduleHeartbeat()
    {
        // Uses the stored HEARTBEAT interval, or 3600 seconds when none is stored.
        long interval = getCurrentInterval(GeneralConfigType.HEARTBEAT, DEFAULT_HEARTBEAT_INTERVAL_SECS);
        enableHeartbeat(interval, false);
    }

    /**
     * Schedules the repeating location permission check task
     */
    public void scheduleLocationPermissionCheck() {
        // The int constant 86400 is widened to long and is not read from config.
        enableLocationPermissionCheck(DEFAULT_LOCATION_PERMISSION_CHECK_INTERVAL, false);
    }

    /**
     * Schedules or re-schedules intent firing to check availability of new notifications
     */
    public void scheduleNotificationAvailabilityRefresher() {
        long interval;

        // Configured refresh hours take precedence over the interval held by the survey
        // notification manager.
        if (isNotificationRefreshIntervalSet()) {
            int refreshIntervalHours = configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "refreshIntervalHours",
                    DEFAULT_REFRESH_INTERVAL_HOURS);
            // The hour count is converted through TimeConstants.HOUR so it matches the
            // seconds-based intervals used elsewhere.
            interval = TimeConstants.HOUR.asSeconds(refreshIntervalHours);
        } else {
            // Without configured hours, the manager's interval is used, falling back to 10800
            // seconds, which is 3 hours.
            interval = notificationManager.getInterval(DEFAULT_NOTIFICATION_AVAILABILITY_INTERVAL_S);
        }

        // This gate checks only the manager's interval, whichever branch chose the value above. If
        // 6 refresh hours are configured but the manager holds no interval, nothing is scheduled.
        // If the manager does hold an interval, the 6 configured hours still decide the period.
        if (isNotificationSettingsIntervalSet()) {
            enableNotificationAvailabilityRefresher(interval, false);
        }
    }

    /**
     * Schedules or re-schedules intent firing to trigger event uploading for notifications
     */
    public void scheduleNotificationUploading() {
        // Reads surveyEventUploadIntervalS from the NOTIFICATION config, falling back to 172800
        // seconds, which is 48 hours.
        long interval = getCurrentNotificationEventUploadInterval(DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS);
        enableNotificationUploading(interval, false);
    }

    /**
     * Schedules or re-schedules intent firing to trigger personalized places identification
     */
    public void schedulePersonalizedPlacesIdentification() {
        // The HOME_DETERMINATION config type drives this job, with a default of 86400 seconds.
        long interval = getCurrentInterval(GeneralConfigType.HOME_DETERMINATION, DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S);
        enablePersonalizedPlacesIdentifier(interval, false);
    }

    /**
     * Schedule the repeating task to download survey geofences
     */
    public void scheduleSurveyGeofenceDownloading() {
        // The interval comes from the geofence manager rather than the general config.
        long intervalSec = surveyGeofenceManager.getIntervalSec();
        // Passes true for isReplace, unlike the false passed by the other schedule methods.
        enableSurveyGeofenceDownloading(intervalSec, true);
    }

    /**
     * Schedules or re-schedules intent firing to trigger annotations for visits
     */
    public void scheduleVisitAnnotating()
    {
        long interval = getCurrentInterval(GeneralConfigType.VISIT_ANNOTATION, DEFAULT_VISIT_ANNOTATION_INTERVAL_S);
        enableVisitAnnotating(interval, false);
    }

    /**
     * Triggers an instant alarm for heartbeating
     */
    public void triggerInstantHeartbeat()
    {
        // Uses an interval of 0 and no constraints, so the heartbeat does not wait for a network,
        // unlike the other instant triggers, which require a connected network.
        SenseWorkRequest request = new SenseWorkRequest(HeartbeatWorker.TAG, 0,
                HeartbeatWorker.class, Constraints.NONE, Data.EMPTY, false);
        senseWorkScheduler.scheduleOneTimeWork(request);
    }

    /**
     * Triggers an instant alarm for notification availability refresher
     */
    public void triggerInstantNotificationAvailabilityChecking() {
        // Runs with no initial delay and with false as the duplicate flag.
        triggerInstantNotificationAvailabilityChecking(0, false);
    }

    /**
     * Triggers an instant alarm for config file downloading
     *
     * @param isVerificationTest whether the instant trigger is just for verification
     * @param testingFeatureType if verificationTest, then this specifies the feature to test
     */
    public void triggerInstantConfigDownloading(boolean isVerificationTest, TestingFeatureType testingFeatureType) {
        Map<String, Object> inputData = new HashMap<>();
        // The verification flag is always written, including false, so the worker always finds
        // this key. The event upload and visit annotation triggers write it only when it is true.
        inputData.put("data_collection_verification_extra", isVerificationTest);
        if (testingFeatureType != null) {
            // A null testing feature leaves this key out of the input entirely.
            inputData.put("extra_testing_feature", testingFeatureType.getId());
        }
        String tag = ConfigDownloadWorker.TAG;
        // The one-off download waits until the device has a connected network.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data input = new Data.Builder().putAll(inputData).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, 0,
                ConfigDownloadWorker.class, constraints, input,
                false);
        senseWorkScheduler.scheduleOneTimeWork(request);
    }

    /**
     * Triggers an instant alarm for event uploading
     */
    public void triggerInstantEventUploading(boolean isVerificationTest, boolean forceUpload) {
        Map<String, Object> inputData = new HashMap<>();
        if (isVerificationTest) {
            inputData.put("data_collection_verification_extra", true);
        }
        if (forceUpload) {
            inputData.put("data_collection_force_upload_extra", true);
        }
        // This literal must match the one in enableEventUploading and cancelAllWorkers; if they
        // differ, cancelAll would not reach this job.
        String tag = "EventUploadingWorker";
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data input = new Data.Builder().putAll(inputData).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, 0,
                EventUploadingWorker.class, constraints, input,
                false);
        senseWorkScheduler.scheduleOneTimeWork(request);
    }

    /**
     * Triggers an instant notification availability refresher
     */
    public void triggerInstantNotificationAvailabilityChecking(long initialDelay, boolean allowDuplicates) {
        String tag = SurveyAvailabilityNotificationRefresherWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Uses the constructor variant that also takes an initial delay, and the caller chooses
        // the duplicate flag.
        SenseWorkRequest request = new SenseWorkRequest(tag, 0,
                SurveyAvailabilityNotificationRefresherWorker.class, constraints, Data.EMPTY, allowDuplicates,
                initialDelay);
        senseWorkScheduler.scheduleOneTimeWork(request);
    }

    /**
     * Triggers an instant alarm for running personalized places identification work
     *
     * @param isHomeTest         whether the instant trigger is for finding HOME
     * @param isWorkTest         whether the instant trigger is for finding WORK
     * @param test_home_latitude dummy HOME lat
     * @param test_home_lng      dummy HOME lng
     * @param test_work_latitude dummy WORK lat
     * @param test_work_lng      dummy WORK lng
     */
    public void triggerInstantPersonalizedPlacesIdentification(boolean isHomeTest, boolean isWorkTest, double test_home_latitude,
                                                               double test_home_lng, double test_work_latitude, double test_work_lng) {
        Map<String, Object> inputData = new HashMap<>();
        // All four coordinates are put into the input even when neither test flag is set.
        inputData.put("extra_home_latitude", test_home_latitude);
        inputData.put("extra_home_longitude", test_home_lng);
        inputData.put("extra_work_latitude", test_work_latitude);
        inputData.put("extra_work_longitude", test_work_lng);


        // Either test flag marks the run as a verification run.
        if (isHomeTest || isWorkTest) {
            inputData.put("data_collection_verification_extra", true);
        }

        String tag = PersonalizedPlacesIdentifierWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data input = new Data.Builder().putAll(inputData).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, 0,
                PersonalizedPlacesIdentifierWorker.class, constraints, input,
                false);
        senseWorkScheduler.scheduleOneTimeWork(request);
    }

    /**
     * Triggers an instant alarm for visit annotations
     *
     * @param isVerificationTest whether the trigger is only for verification test purposes
     */
    public void triggerInstantVisitAnnotating(boolean isVerificationTest) {
        Map<String, Object> inputData = new HashMap<>();
        if (isVerificationTest) {
            // The flag is added only when it is true, so a normal run carries empty input.
            inputData.put("data_collection_verification_extra", true);
        }
        String tag = VisitAnnotatorWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data input = new Data.Builder().putAll(inputData).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, 0,
                VisitAnnotatorWorker.class, constraints, input,
                false);
        senseWorkScheduler.scheduleOneTimeWork(request);
    }

    private void cancelAllWorkers() {
        // Must list every tag used by the enable and trigger methods, because a tag missing here
        // survives cancelAll.
        String[] workerTags = {"EventUploadingWorker",
                PersonalizedPlacesIdentifierWorker.TAG,
                HeartbeatWorker.TAG,
                ForegroundServiceDetectorWorker.TAG,
                DeviceChargingDetectorWorker.TAG,
                ConfigDownloadWorker.TAG,
                ErrorUploadingWorker.TAG,
                VisitAnnotatorWorker.TAG,
                NotificationEventUploaderWorker.TAG,
                SurveyAvailabilityNotificationRefresherWorker.TAG,
                LocationPermissionCheckerWorker.TAG,
                SurveyGeofenceDownloadWorker.TAG};
    
        for (String workerTag : workerTags) {
            senseWorkScheduler.cancelWorkByTag(workerTag);
        }
    }

    /**
     * No constraints are set, so the detector runs regardless of network or charging state.
     */
    private void enableForegroundServiceDetector(long interval, boolean allowDuplicates) {
        SenseWorkRequest request = new SenseWorkRequest(ForegroundServiceDetectorWorker.TAG, interval,
                ForegroundServiceDetectorWorker.class, Constraints.NONE, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    private void enableHeartbeat(long interval, boolean allowDuplicates) {
        // No constraints are set, so periodic heartbeats are not held back for a network.
        SenseWorkRequest request = new SenseWorkRequest(HeartbeatWorker.TAG, interval,
                HeartbeatWorker.class, Constraints.NONE, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    private void enableDeviceChargingDetector(long interval, boolean allowDuplicates) {
        String tag = DeviceChargingDetectorWorker.TAG;
        // This job requires charging instead of a connected network as the other jobs do.
        Constraints constraints = new Constraints.Builder().setRequiresCharging(true).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                DeviceChargingDetectorWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Requires a connected network, like most of the jobs below.
     */
    private void enableVisitAnnotating(long interval, boolean allowDuplicates) {
        String tag = VisitAnnotatorWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                VisitAnnotatorWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Uses the same literal tag as triggerInstantEventUploading and cancelAllWorkers.
     */
    private void enableEventUploading(long interval, boolean allowDuplicates) {
        String tag = "EventUploadingWorker";
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                EventUploadingWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Used both by scheduleConfigDownloading with false and by updateAlarm with true when the
     * configured interval changes.
     */
    private void enableConfigDownloading(long interval, boolean allowDuplicates) {
        String tag = ConfigDownloadWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                ConfigDownloadWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    private void enableErrorUploading(long interval, boolean allowDuplicates) {
        String tag = ErrorUploadingWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                ErrorUploadingWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Runs the personalized places worker, keyed under the HOME_DETERMINATION config type in
     * updateAlarm.
     */
    private void enablePersonalizedPlacesIdentifier(long interval, boolean allowDuplicates) {
        String tag = PersonalizedPlacesIdentifierWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                PersonalizedPlacesIdentifierWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Also requires a connected network, with the interval given by the caller.
     */
    private void enableLocationPermissionCheck(long interval, boolean allowDuplicates) {
        String tag = LocationPermissionCheckerWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                LocationPermissionCheckerWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Public so that callers can install an explicit interval directly. Inside this class,
     * scheduleNotificationAvailabilityRefresher and updateAlarms both call it with false.
     */
    public void enableNotificationAvailabilityRefresher(long interval, boolean allowDuplicates) {
        String tag = SurveyAvailabilityNotificationRefresherWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                SurveyAvailabilityNotificationRefresherWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * isReplace is passed in the position that the other enable methods use for allowDuplicates,
     * and the flex interval is passed through to the request.
     */
    public void enableSurveyGeofenceDownloading(long interval, boolean isReplace, long flexInterval) {
        String tag = SurveyGeofenceDownloadWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                SurveyGeofenceDownloadWorker.class, constraints, Data.EMPTY, isReplace,
                flexInterval);
        // The trace is written before the request is handed to the scheduler.
        TRACER.trace("enableSurveyGeofenceDownloading with interval " + interval);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Used by scheduleNotificationUploading with false and by updateAlarm with true.
     */
    private void enableNotificationUploading(long interval, boolean allowDuplicates) {
        String tag = NotificationEventUploaderWorker.TAG;
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        SenseWorkRequest request = new SenseWorkRequest(tag, interval,
                NotificationEventUploaderWorker.class, constraints, Data.EMPTY, allowDuplicates);
        senseWorkScheduler.schedulePeriodicWork(request);
    }

    /**
     * Reads the interval key from the stored config of the given type. For example, HEARTBEAT with
     * no stored value returns the 3600 default passed in.
     */
    private long getCurrentInterval(GeneralConfigType configType, long defaultInterval) {
        return configProvider.getGeneralConfigValue(configType, "interval", defaultInterval);
    }

    /**
     * Reads a different key from the NOTIFICATION config than the refresh hours, so the event
     * upload and availability intervals are independent.
     */
    private long getCurrentNotificationEventUploadInterval(long defaultInterval) {
        return configProvider.getGeneralConfigValue(GeneralConfigType.NOTIFICATION,
                "surveyEventUploadIntervalS",
                defaultInterval);
    }

    /**
     * Maps each type that updateAlarm handles to its default; every other type gets -1, which
     * updateAlarm treats as a signal to skip. NOTIFICATION maps to the 172800 event upload
     * default, not the 10800 availability default, matching the surveyEventUploadIntervalS branch.
     */
    private long getDefaultInterval(GeneralConfigType configType) {
        long defaultInterval = UNAVAILABLE_INTERVAL;
        switch (configType) {
            case HEARTBEAT:
                defaultInterval = DEFAULT_HEARTBEAT_INTERVAL_SECS;
                break;
            case CONFIGURATION:
                defaultInterval = DEFAULT_CONFIG_UPDATE_INTERVAL_S;
                break;
            case EVENT_UPLOAD:
                defaultInterval = DEFAULT_EVENT_UPLOAD_INTERVAL_S;
                break;
            case ERROR_UPLOADING:
                defaultInterval = DEFAULT_ERROR_UPLOAD_INTERVAL_S;
                break;
            case VISIT_ANNOTATION:
                defaultInterval = DEFAULT_VISIT_ANNOTATION_INTERVAL_S;
                break;
            case NOTIFICATION:
                defaultInterval = DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS;
                break;
            case HOME_DETERMINATION:
                defaultInterval = DEFAULT_PERSONALIZED_PLACES_IDENTIFY_INTERVAL_S;
                break;
            default:
                break;
        }

        return defaultInterval;
    }

    /**
     * Reads from the supplied settings rather than the stored config, with -1 as the fallback so a
     * missing key can be told apart from a real value.
     */
    private long getNewInterval(SensorConfigSettings config, GeneralConfigType configType) {
        return configProvider.getGeneralConfigValue(config, configType, "interval", UNAVAILABLE_INTERVAL);
    }

    /**
     * Same pattern as getNewInterval, but for the notification event upload key.
     */
    private long getNewNotificationEventUploadInterval(SensorConfigSettings config) {
        return configProvider.getGeneralConfigValue(config,
                GeneralConfigType.NOTIFICATION,
                "surveyEventUploadIntervalS",
                UNAVAILABLE_INTERVAL);
    }

    /**
     * Updates the alarm for a given config type
     *
     * @param config  new SensorConfigSettings
     * @param configs the GeneralConfigType to update its interval
     */
    public void updateAlarm(SensorConfigSettings config, GeneralConfigType... configs) {
        // Each type is handled on its own, and a skipped or unchanged type does not stop the loop.
        for (GeneralConfigType configType : configs) {
            long defaultInterval = getDefaultInterval(configType);
            // Types without a default, such as any type outside getDefaultInterval's cases, are
            // ignored.
            if (defaultInterval == UNAVAILABLE_INTERVAL) { //ignore this config
                continue;
            }

            // NOTIFICATION compares the surveyEventUploadIntervalS key and reschedules the
            // notification event uploader rather than a general interval job.
            if (configType.equals(GeneralConfigType.NOTIFICATION)) {
                long currentInterval = getCurrentNotificationEventUploadInterval(DEFAULT_NOTIFICATION_EVENTS_UPLOAD_INTERVAL_SECS);
                long newInterval = getNewNotificationEventUploadInterval(config);

                // With a stored value of 172800 and an incoming value of 86400, the uploader is
                // rescheduled at 86400. If the incoming settings lack the key, -1 is read and the
                // job is left unchanged.
                if (newInterval != UNAVAILABLE_INTERVAL && newInterval != currentInterval) {
                    TRACER.trace("Updating Notification Event Upload Interval from " + currentInterval + " to " + newInterval);
                    enableNotificationUploading(newInterval, true);
                }

            } else {
                // The current value comes from the stored config, so if the provider already holds
                // the incoming config, current equals new and nothing is rescheduled.
                long currentInterval = getCurrentInterval(configType, defaultInterval);
                long newInterval = getNewInterval(config, configType);

                // With a stored heartbeat of 3600 and an incoming value of 1800, the heartbeat is
                // re-enabled at 1800. An equal value or a missing key causes no change.
                if (newInterval != UNAVAILABLE_INTERVAL && newInterval != currentInterval) {
                    TRACER.trace("Updating " + configType + " interval from " + currentInterval + " to " + newInterval);
                    // Reschedules with true as the duplicate flag, unlike the false used by the
                    // schedule methods.
                    switch (configType) {
                        case HEARTBEAT:
                            enableHeartbeat(newInterval, true);
                            break;
                        case CONFIGURATION:
                            enableConfigDownloading(newInterval, true);
                            break;
                        case EVENT_UPLOAD:
                            enableEventUploading(newInterval, true);
                            break;
                        case ERROR_UPLOADING:
                            enableErrorUploading(newInterval, true);
                            break;
                        case VISIT_ANNOTATION:
                            enableVisitAnnotating(newInterval, true);
                            break;
                        case HOME_DETERMINATION:
                            enablePersonalizedPlacesIdentifier(newInterval, true);
                            break;
                        default:
                            // Reached only by a type that getDefaultInterval gives a default but
                            // that this switch has no case for, so the two switches must be kept
                            // in step.
                            TRACER.traceWarning("Undefined config type to update alarm for: " + configType);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the alarms after config download according to the new config
     *
     * @param config the new config
     */
    public void updateAlarms(ConfigUpdate config) {
        // NOTIFICATION appears here only for its event upload interval; the availability refresher
        // is handled separately below.
        updateAlarm(config.getSensorConfigSettings(), GeneralConfigType.CONFIGURATION, GeneralConfigType.EVENT_UPLOAD,
                GeneralConfigType.HOME_DETERMINATION, GeneralConfigType.ERROR_UPLOADING,
                GeneralConfigType.HEARTBEAT, GeneralConfigType.VISIT_ANNOTATION, GeneralConfigType.NOTIFICATION);

        long interval;

        // May be null, which the fallback branch below checks before reading its interval.
        SurveyNotification surveyNotificationSettings = config.getNotification();

        // The hours are read from the incoming settings, -1 when they lack the key. Config hours
        // take precedence over the survey notification's own interval.
        int refreshIntervalHours = configProvider.getGeneralConfigValue(config.getSensorConfigSettings(), GeneralConfigType.NOTIFICATION, "refreshIntervalHours",
                (int) UNAVAILABLE_INTERVAL);
        // Configured hours of 24 become the equivalent number of seconds through
        // TimeConstants.HOUR.
        if (refreshIntervalHours != UNAVAILABLE_INTERVAL) {
            interval = TimeConstants.HOUR.asSeconds(refreshIntervalHours);
        } else if (surveyNotificationSettings != null && surveyNotificationSettings.getInterval() != null) {
            // The notification's interval is used as it is, with no hour conversion.
            interval = surveyNotificationSettings.getInterval();
        } else {
            // When neither source gives an interval, the refresher is cancelled and the method
            // returns before anything can re-enable it.
            cancelNotificationAvailabilityRefresher();
            return;
        }

        // Passes false as the duplicate flag, unlike the true that updateAlarm uses when
        // rescheduling.
        enableNotificationAvailabilityRefresher(interval, false);
    }
}
