/*
 * Downloads survey geofence data for one position when real-time surveys are enabled in the SDK
 * settings. Coordinates given to the constructor are used directly when they fall in the valid
 * latitude and longitude ranges. Otherwise doJob asks the fused location client for the last known
 * location and downloads on a new thread. executeDownloadByLocation lets the manager decide
 * whether a refresh is due, then downloads and saves the data and reschedules the periodic
 * download if the refresh time changed. Whenever a download is attempted, the execution time is
 * saved even if saving the data fails.
 */
package com.talvato.android.quinoa.lib.surveys;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.RealTimeSurveysSettings;
import com.talvato.android.quinoa.lib.jobs.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.jobs.ScheduledServiceManager;

public class SurveyGeofenceDownloadTask {

    public static final Tracer TRACER = new Tracer(SurveyGeofenceDownloadTask.class.getSimpleName());
    public static final String TAG = "SurveyGeofenceDownloadTask";

    /**
     * Used as a coordinate sentinel: 999 fails the latitude <= 90 check in doJob, which sends it
     * down the last-known-location path.
     */
    public static final double BIGNUM = 999;
    public static final double MINUS180 = -180;
    public static final double PLUS180 = 180;
    public static final double MINUS90 = -90;
    public static final double PLUS90 = 90;

    public final double latitude;
    public final double longitude;
    public final QuinoaContext quinoaContext;
    public final ScheduledServiceManager scheduledServiceManager;
    public final SurveyGeofenceManager surveyGeofenceManager;
    public final SurveyGeofenceDownloader surveyGeofenceDownloader;
    public final PeriodicServiceScheduler periodicServiceScheduler;
    public final SdkManager sdkManager;

    public SurveyGeofenceDownloadTask(QuinoaContext quinoaContext,
                                      ScheduledServiceManager scheduledServiceManager,
                                      SurveyGeofenceManager surveyGeofenceManager,
                                      SurveyGeofenceDownloader surveyGeofenceDownloader,
                                      PeriodicServiceScheduler periodicServiceScheduler,
                                      SdkManager sdkManager) {
        // Both coordinates become BIGNUM, so a task built this way always falls back to the last
        // known location.
        this(BIGNUM, BIGNUM, quinoaContext, scheduledServiceManager, surveyGeofenceManager, surveyGeofenceDownloader, periodicServiceScheduler, sdkManager);
    }

    public SurveyGeofenceDownloadTask(double latitude, double longitude,
                                      QuinoaContext quinoaContext,
                                      ScheduledServiceManager scheduledServiceManager,
                                      SurveyGeofenceManager surveyGeofenceManager,
                                      SurveyGeofenceDownloader surveyGeofenceDownloader,
                                      PeriodicServiceScheduler periodicServiceScheduler,
                                      SdkManager sdkManager) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.quinoaContext = quinoaContext;
        this.scheduledServiceManager = scheduledServiceManager;
        this.surveyGeofenceManager = surveyGeofenceManager;
        this.surveyGeofenceDownloader = surveyGeofenceDownloader;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.sdkManager = sdkManager;
    }


    public RealTimeSurveysSettings getRealTimeSurveysSettings() {
        return sdkManager.getRealTimeSurveysConfig().getSettings();
    }

    public void doJob() {
        if (getRealTimeSurveysSettings().getRealTimeSurveysEnabled()) {
            // The bounds are inclusive, so -90, 90, -180 and 180 are accepted. For example, a task
            // built without coordinates has latitude 999, which fails latitude <= 90.
            if (latitude >= MINUS90 && latitude <= PLUS90
                    && longitude >= MINUS180 && longitude <= PLUS180) {
                executeDownloadByLocation(latitude, longitude);
            } else {
                // No valid coordinates given, use the last known location instead
                FusedLocationProviderClient fusedClient = quinoaContext.getFusedLocationProviderClient();
                Task<Location> locationTask = fusedClient.getLastLocation();
                // The success listener runs on the main thread, so the download itself is started
                // on a new thread instead of running there.
                locationTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, location -> {
                    // getLastLocation can complete successfully with a null location when none is
                    // cached, and in that case nothing is downloaded.
                    if (location != null) {
                            TRACER.trace("Received location: " + location.getLatitude() + ", " + location.getLongitude());

                            new Thread(() -> {
                                // doJob has already returned by the time this thread runs, so any
                                // exception is only traced here.
                                try {
                                    executeDownloadByLocation(location.getLatitude(), location.getLongitude());
                                } catch (Exception exception) {
                                    TRACER.traceError(exception);
                                }
                            }).start();
                        } else {
                            TRACER.trace("Unknown last location, skipping survey geofence download task");
                        }
                });
            }
        } else {
            TRACER.trace("Real Time Surveys app feature is disabled, must be configured on Quinoa");
        }
    }

    private void executeDownloadByLocation(double latitude, double longitude) {
        // When the manager reports that neither the refresh distance nor the refresh time is
        // exceeded, nothing is downloaded and no execution time is saved.
        if (surveyGeofenceManager.isRefreshDistanceOrTimeExceeded(latitude, longitude)) {
            SurveyGeofenceData surveyGeofenceData = surveyGeofenceDownloader.download(latitude, longitude);

            try {
                // The previous refresh time is read before saveSurveyGeofence replaces the stored
                // data, so the comparison below sees the old value against the new one.
                long previousRefreshTimeMin = surveyGeofenceManager.getSurveyGeofenceData().getRefreshTimeMin();
                surveyGeofenceManager.saveSurveyGeofence(latitude, longitude, surveyGeofenceData);

                // For example, a previous value of 60 and a downloaded value of 30 triggers
                // rescheduling, while 60 against 60 leaves the schedule as it is.
                boolean refreshTimeChanged = previousRefreshTimeMin != surveyGeofenceData.getRefreshTimeMin().longValue();
                if (refreshTimeChanged) {
                    // The interval is read from the manager after the save. The same value is
                    // passed both as the interval and as the third argument.
                    long surveyGeofenceDownloadingIntervalSeconds = surveyGeofenceManager.getIntervalSec();
                    // reschedule the service with the updated interval
                    periodicServiceScheduler.enableSurveyGeofenceDownloading(surveyGeofenceDownloadingIntervalSeconds, true,
                            surveyGeofenceDownloadingIntervalSeconds);
                }
            } catch (InvalidSurveyGeofenceDataException e) {
                // If this exception is thrown, any rescheduling still to come in the try block is
                // skipped and the error is only traced.
                TRACER.traceError(e);
            } finally {
                // Runs after every attempted download, whether it succeeded or not, and is keyed
                // by the worker's TAG rather than this class's TAG.
                scheduledServiceManager.saveLastExecutionTime(SurveyGeofenceDownloadWorker.TAG);
            }
        } else {
            TRACER.trace("Not downloading survey geofences");
        }
    }
}
