/*
 * Turns pulled locations and outside departure reports into visit arrivals and departures, holding
 * all state in one preference store. While stationary, each location is measured against a saved
 * anchor; leaving the departure radius, or departureUpdate, runs depart. depart closes the open
 * VisitEvent, clears both points, marks the store travelling and starts the travel service. While
 * travelling, each location either replaces a candidate point or, once the fixes stay near it for
 * the dwell time, runs arrive, which opens a new visit, anchors there and resumes stationary
 * pulling. restart, departureUpdate and locationUpdate hold STATE_LOCK and stop all detection when
 * the SDK may not run.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ServiceController;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.geofences.GeofenceManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.playservices.location.ILocationClientHandler;
import com.talvato.android.quinoa.lib.surveys.SurveyGeofenceDetectorBuilder;
import com.talvato.android.quinoa.lib.testing.TestManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The visit state machine. Its general event file is kept under TAG.
 * <p>
 * STATIONARY: locations are pulled by StationaryLocationPullJobService; the first one anchors the
 * place, and one beyond the departure radius (or a geofence exit) is a departure. TRAVELLING:
 * TravelAndArrivalForegroundService pulls locations by alarm; once they stay within the arrival
 * radius for the dwell time, the visit arrives: it is recorded, fenced and handed to the service,
 * which collects its sensor data. Arrivals, departures and the other stationary locations are
 * handed to the survey geofence detector. The state is kept in multi-process preferences, since
 * every caller builds its own detector.
 */
public class VisitDetector {

    public static final String TAG = "VisitDetector";
    public static final Tracer TRACER = new Tracer(TAG);

    public static final String STORE = "VisitDetectorStore";
    public static final String STATE_KEY = "state";
    public static final String STATE_STATIONARY = "stationary";
    public static final String STATE_TRAVELLING = "travelling";
    /**
     * Two saved points, each stored as three keys (prefix plus latitude, longitude and time): the
     * anchor of the stationary place and the travelling candidate being tested for arrival.
     */
    public static final String ANCHOR_PREFIX = "anchor_";
    public static final String CANDIDATE_PREFIX = "candidate_";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String TIME = "time";
    /**
     * Highest visit id handed out so far from this store.
     */
    public static final String LAST_VISIT_ID_KEY = "last_visit_id";
    /**
     * Correlation id of the open visit. It is absent before the first arrival and after a
     * departure, and in those cases depart has no visit to close.
     */
    public static final String VISIT_CORRELATION_ID_KEY = "visit_correlation_id";

    /**
     * Defaults only; each value can be overridden through the VISIT_DETECTOR general config under
     * the string keys read in this class.
     */
    public static final long DEFAULT_DEPARTURE_RADIUS_M = 200L;
    public static final long DEFAULT_ARRIVAL_RADIUS_M = 100L;
    public static final long DEFAULT_ARRIVAL_DWELL_MS = TimeConstants.MINUTE.numMs(5);
    public static final long DEFAULT_STATIONARY_PULL_INTERVAL_MS = TimeConstants.MINUTE.numMs(15);
    public static final long DEFAULT_LOC_REQUEST_EXPIRATION_MS = TimeConstants.SECOND.numMs(30);
    public static final long DEFAULT_LOC_REQUEST_INTERVAL_MS = TimeConstants.SECOND.numMs(5);

    /**
     * Locations, departures and restarts arrive on different threads; the state changes one at a
     * time.
     */
    private static final Object STATE_LOCK = new Object();

    public final QuinoaContext quinoaContext;
    public final ILocationClientHandler locationClientHandler;
    public final GeofenceManager geofenceManager;
    public final VisitEventsManager visitEventsManager;
    public final UserDataManager userDataManager;
    public final TestManager testManager;
    public final ServiceController serviceController;
    public final TimeHelper timeHelper;
    public final SharedPreferences store;

    public VisitDetector(QuinoaContext quinoaContext, ILocationClientHandler locationClientHandler, GeofenceManager geofenceManager,
                         VisitEventsManager visitEventsManager, UserDataManager userDataManager, TestManager testManager,
                         ServiceController serviceController, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.locationClientHandler = locationClientHandler;
        this.geofenceManager = geofenceManager;
        this.visitEventsManager = visitEventsManager;
        this.userDataManager = userDataManager;
        this.testManager = testManager;
        this.serviceController = serviceController;
        this.timeHelper = timeHelper;
        // All detection state lives in this store and none in fields, so a newly built detector
        // carries on from what the last one wrote.
        this.store = quinoaContext.getMultiProcessSharedPreferences(STORE);
    }

    /**
     * Ends any travelling (the travel service and its alarms) and starts stationary pulling again.
     * A stationary place and its visit are kept; after travelling, the next location anchors the
     * place. When the SDK may not run, everything is stopped instead.
     */
    public void restart() {
        synchronized (STATE_LOCK) {
            // stop runs first, so the travel service, alarm pulls and stationary jobs are gone
            // before stationary pulling is scheduled again. It also leaves everything stopped when
            // the SDK may not run.
            stop();
            if (!serviceController.serviceIsAvailableForRunning()) {
                TRACER.trace("Not restarting, the SDK may not run");
                return;
            }
            TRACER.trace("Restart");
            if (STATE_TRAVELLING.equals(store.getString(STATE_KEY, null))) {
                // Leaving travelling drops the candidate point. depart already removed the anchor,
                // so the check below asks for an immediate pull.
                clearPoint(store.edit().putString(STATE_KEY, STATE_STATIONARY), CANDIDATE_PREFIX).apply();
            }
            // pullNow is true only when no anchor exists, e.g. after travelling or on a first run.
            // An existing stationary place just resumes the periodic schedule.
            startStationaryPulling(!store.contains(ANCHOR_PREFIX + LATITUDE));
        }
    }

    /**
     * A departure reported from outside, e.g. "geofence" for a geofence exit. Ignored while
     * travelling.
     */
    public void departureUpdate(String source) {
        synchronized (STATE_LOCK) {
            if (!serviceController.serviceIsAvailableForRunning()) {
                TRACER.trace("Departure ignored and detection stopped, the SDK may not run");
                stop();
                return;
            }
            if (STATE_TRAVELLING.equals(store.getString(STATE_KEY, null))) {
                TRACER.trace("Departure from " + source + " ignored, already travelling");
                return;
            }
            depart(source);
        }
    }

    /**
     * Pulls one location for this request and passes it to locationUpdate.
     */
    public void requestLocation(VisitLocationRequest request) {
        final DetectType detectType = request.getDetectType();
        final VisitType visitType = request.getVisitType();
        // Monitoring is stopped in the first result callback, so only that result's last location
        // is used for the request.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(request.getLocationRequestIntervalMs())
                .setFastestInterval(request.getLocationRequestIntervalMs());
        // Only a positive expiration is applied; otherwise the request has no expiration set.
        if (request.getExpirationDurationMs() > 0) {
            locationRequest.setExpirationDuration(request.getExpirationDurationMs());
        }
        locationClientHandler.startMonitoringLocation(quinoaContext, locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Monitoring ends at the first result. If that result carries no location, nothing
                // is passed on.
                locationClientHandler.stopMonitoringLocation(quinoaContext, this);
                Location location = result.getLastLocation();
                if (location != null) {
                    locationUpdate(location, detectType, visitType);
                }
            }
        }, Looper.getMainLooper());
    }

    /**
     * Locations pulled for an ARRIVAL feed the arrival check while travelling; those pulled for a
     * DEPARTURE feed the departure check while stationary. Outside the United States nothing is
     * detected unless the international shutoff is disabled.
     */
    public void locationUpdate(Location location, DetectType detectType, VisitType visitType) {
        synchronized (STATE_LOCK) {
            if (!serviceController.serviceIsAvailableForRunning()) {
                TRACER.trace("Location ignored and detection stopped, the SDK may not run");
                stop();
                return;
            }
            // The user data manager is given this location and the bounding-box validator before
            // the United States flag is read below.
            userDataManager.updateIsInUnitedStateFromLocation(location, new BadAreaLocationValidator());
            if (!userDataManager.getIsInUnitedStates() && !testManager.isInternationalShutoffDisabled()) {
                TRACER.trace("Location ignored, outside the United States");
                return;
            }
            // While travelling, every type except DEPARTURE is handled; while stationary, every
            // type except ARRIVAL. A location whose type does not fit the state, e.g. a stationary
            // pull finishing after a departure, is dropped. A null detect type counts as LOCATION.
            boolean travelling = STATE_TRAVELLING.equals(store.getString(STATE_KEY, null));
            if (travelling && visitType != VisitType.DEPARTURE) {
                checkArrival(location, detectType != null ? detectType : DetectType.LOCATION);
            } else if (!travelling && visitType != VisitType.ARRIVAL) {
                checkDeparture(location);
            }
        }
    }

    private void checkDeparture(Location location) {
        // No anchor means this is the first stationary location since travelling or since a first
        // run. It becomes the anchor, the state is set to stationary, and an initial geofence is
        // placed around it.
        if (!store.contains(ANCHOR_PREFIX + LATITUDE)) {
            TRACER.trace("Stationary place anchored");
            savePoint(store.edit().putString(STATE_KEY, STATE_STATIONARY), ANCHOR_PREFIX, location).apply();
            geofenceManager.addInitialLocationGeofence(location);
        } else if (distanceTo(ANCHOR_PREFIX, location) > getConfigValue("departureRadiusM", DEFAULT_DEPARTURE_RADIUS_M) + location.getAccuracy()) {
            depart("location");
            // Returns before the survey handoff, since depart passes the departed visit to the
            // survey detector when a visit was open.
            return;
        }
        SurveyGeofenceDetectorBuilder.build(quinoaContext).handleLocationEvent(location);
    }

    private void checkArrival(Location location, DetectType detectType) {
        // A first candidate, or a fix beyond the arrival radius plus its accuracy, restarts the
        // dwell clock by saving this location with the current time. A fix within the radius
        // leaves the candidate unchanged.
        if (!store.contains(CANDIDATE_PREFIX + LATITUDE)
                || distanceTo(CANDIDATE_PREFIX, location) > getConfigValue("arrivalRadiusM", DEFAULT_ARRIVAL_RADIUS_M) + location.getAccuracy()) {
            savePoint(store.edit(), CANDIDATE_PREFIX, location).apply();
            return;
        }
        // TIME is when the candidate was saved, not the fix time. It is written together with the
        // latitude checked above, so the 0 default is not reached on this path.
        long arrivalTime = store.getLong(CANDIDATE_PREFIX + TIME, 0);
        // With the 5-minute default and a candidate saved at time t, a nearby fix at t plus 3
        // minutes waits, and one at t plus 5 minutes or later arrives.
        if (timeHelper.getCurrentTimeInMills() - arrivalTime >= getConfigValue("arrivalDwellMs", DEFAULT_ARRIVAL_DWELL_MS)) {
            // The visit is placed at this latest fix, while its arrival time is when the candidate
            // was first saved.
            arrive(location, arrivalTime, detectType);
        }
    }

    /**
     * Ends the visit, if one is open, and starts travelling.
     */
    private void depart(String source) {
        TRACER.trace("Departure from " + source);
        // Stationary pulling ends here; pulling while travelling is started through the service
        // below.
        stopStationaryPulling();
        String visitCorrelationId = store.getString(VISIT_CORRELATION_ID_KEY, null);
        // Without an open visit, or when its event can no longer be found, only the log entry and
        // the state change happen.
        if (visitCorrelationId != null) {
            VisitEvent visitEvent = visitEventsManager.getVisitEventByCorrelationId(visitCorrelationId);
            if (visitEvent != null) {
                // The departed event returned here replaces the stored one and is handed to the
                // survey detector as a Visit.
                VisitEvent departed = visitEvent.depart(timeHelper.getCurrentTimeInMills());
                visitEventsManager.updateVisitEvent(departed);
                SurveyGeofenceDetectorBuilder.build(quinoaContext).handleDepartureVisit(new Visit(departed.getVisitId(), departed.getLatitude(),
                        departed.getLongitude(), null, departed.getArrivalTime(), departed.getDepartureTime(), departed.getDepartureTime(),
                        UUID.randomUUID().toString(), visitCorrelationId, DetectType.LOCATION, Boolean.TRUE));
            }
        }
        Map<String, String> details = new HashMap<>();
        details.put("source", source);
        // Null when no visit was open.
        details.put("parent_correlation_id", visitCorrelationId);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.VISIT_DEPARTURE, VisitDetector.class, "depart", details);

        SharedPreferences.Editor editor = store.edit().putString(STATE_KEY, STATE_TRAVELLING).remove(VISIT_CORRELATION_ID_KEY);
        // Travelling starts with no points saved, so the first travel location becomes a fresh
        // candidate and a later restart pulls at once.
        clearPoint(clearPoint(editor, ANCHOR_PREFIX), CANDIDATE_PREFIX).apply();

        // The service is asked to pull ARRIVAL locations at the travel alarm interval with the
        // shared location request settings, and each departure gets a fresh run id.
        Intent intent = quinoaContext.createIntent(TravelAndArrivalForegroundService.class)
                .setAction(TravelAndArrivalForegroundService.DEPART_ACTION)
                .putExtras(new VisitLocationRequest(
                        getConfigValue("travelAlarmIntervalMs", VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS),
                        getConfigValue("locRequestExpirationMs", DEFAULT_LOC_REQUEST_EXPIRATION_MS),
                        getConfigValue("locRequestIntervalMs", DEFAULT_LOC_REQUEST_INTERVAL_MS),
                        DetectType.LOCATION, VisitType.ARRIVAL).toBundle())
                .putExtra(TravelAndArrivalForegroundService.TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, UUID.randomUUID().toString());
        // A refused start is only traced. The store already says travelling, and restart is what
        // brings back stationary pulling.
        try {
            ContextCompat.startForegroundService(quinoaContext.getContext(), intent);
        } catch (RuntimeException e) {
            // e.g. a start from the background that Android refuses
            TRACER.traceError(e);
        }
    }

    /**
     * Opens a visit where the locations settled: records it, fences it, stops the travel pulling
     * and hands the visit to the travel service for its sensor data.
     */
    private void arrive(Location location, long arrivalTime, DetectType detectType) {
        long now = timeHelper.getCurrentTimeInMills();
        // Ids continue from the stored counter; with nothing stored, 0 plus 1 gives 1 for the
        // first visit.
        long visitId = store.getLong(LAST_VISIT_ID_KEY, 0) + 1;
        // visitCorrelationId is what the store and the VisitEvent hold and what is logged as the
        // parent correlation id; the Visit also gets a second random id of its own.
        String visitCorrelationId = UUID.randomUUID().toString();
        Visit visit = new Visit(visitId, location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                arrivalTime, now, UUID.randomUUID().toString(), visitCorrelationId, detectType, Boolean.TRUE);
        TRACER.trace("Arrival: " + visit);

        SharedPreferences.Editor editor = store.edit()
                .putString(STATE_KEY, STATE_STATIONARY)
                .putLong(LAST_VISIT_ID_KEY, visitId)
                .putString(VISIT_CORRELATION_ID_KEY, visitCorrelationId);
        // A single editor and one apply set the state, counter and open visit, clear the candidate
        // and anchor the place at the arrival fix. Later stationary locations are then measured
        // against that fix, and restart does not pull at once.
        savePoint(clearPoint(editor, CANDIDATE_PREFIX), ANCHOR_PREFIX, location).apply();

        visitEventsManager.addVisitEvent(new VisitEvent(visitCorrelationId, visitId, location.getLatitude(), location.getLongitude(),
                arrivalTime, 0, VisitType.ARRIVAL));
        Map<String, String> details = new HashMap<>();
        details.put("visit_id", Long.toString(visitId));
        details.put("correlation_id", visit.getCorrelationId());
        details.put("parent_correlation_id", visitCorrelationId);
        GeneralEventLogger.INSTANCE.logNoLoc(EventTypes.VISIT_ARRIVAL, VisitDetector.class, "arrive", details);
        SurveyGeofenceDetectorBuilder.build(quinoaContext).handleArrivalVisit(visit);

        // Travel alarms are cancelled and stationary pulling resumes on its interval without an
        // immediate pull, since the anchor was just set.
        geofenceManager.generateCurrentLocationGeofence(location);
        getVisitLocationByAlarmPuller().cancelAllPendingUpdates();
        startStationaryPulling(false);
        try {
            // The travel service is running and in the foreground, so a plain start reaches it.
            quinoaContext.startService(new VisitIntentMarshaller(quinoaContext).createIntent(visit));
        } catch (RuntimeException e) {
            TRACER.traceError(e);
        }
    }

    /**
     * Stops all pulling and the travel service.
     */
    private void stop() {
        // The store is not touched, so the machine's state survives a stop and restart picks it
        // up.
        stopStationaryPulling();
        getVisitLocationByAlarmPuller().cancelAllPendingUpdates();
        quinoaContext.getContext().stopService(quinoaContext.createIntent(TravelAndArrivalForegroundService.class));
    }

    /**
     * Schedules the periodic DEPARTURE pull at the stationary interval, 15 minutes by default,
     * with a one-off pull before it when pullNow is set.
     */
    private void startStationaryPulling(boolean pullNow) {
        long interval = getConfigValue("stationaryPullIntervalMs", DEFAULT_STATIONARY_PULL_INTERVAL_MS);
        Bundle extras = new VisitLocationRequest(interval,
                getConfigValue("locRequestExpirationMs", DEFAULT_LOC_REQUEST_EXPIRATION_MS),
                getConfigValue("locRequestIntervalMs", DEFAULT_LOC_REQUEST_INTERVAL_MS),
                DetectType.LOCATION, VisitType.DEPARTURE).toBundle();
        StationaryJobScheduler stationaryJobScheduler = new StationaryJobScheduler(quinoaContext);
        if (pullNow) {
            stationaryJobScheduler.scheduleImmediate(extras);
        }
        stationaryJobScheduler.schedule(interval, extras);
    }

    private void stopStationaryPulling() {
        new StationaryJobScheduler(quinoaContext).cancelAll();
    }

    /**
     * A new puller is built on each call; this class uses it only to cancel pending alarm pulls.
     */
    private VisitLocationByAlarmPuller getVisitLocationByAlarmPuller() {
        return new VisitLocationByAlarmPuller(quinoaContext, new AlarmManagerCompat(quinoaContext.getAlarmManager()), timeHelper);
    }

    /**
     * Config is read on every use, so the value in the config at each location or transition is
     * the one applied.
     */
    private long getConfigValue(String key, long defaultValue) {
        return ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.VISIT_DETECTOR, key, Long.valueOf(defaultValue)).longValue();
    }

    /**
     * TIME records the current wall-clock time, not the location's own fix time.
     */
    private SharedPreferences.Editor savePoint(SharedPreferences.Editor editor, String prefix, Location location) {
        // Coordinates are kept as strings, since preferences hold no doubles.
        return editor.putString(prefix + LATITUDE, Double.toString(location.getLatitude()))
                .putString(prefix + LONGITUDE, Double.toString(location.getLongitude()))
                .putLong(prefix + TIME, timeHelper.getCurrentTimeInMills());
    }

    private SharedPreferences.Editor clearPoint(SharedPreferences.Editor editor, String prefix) {
        return editor.remove(prefix + LATITUDE).remove(prefix + LONGITUDE).remove(prefix + TIME);
    }

    /**
     * Parses the stored strings back and measures in meters with Location.distanceBetween. Callers
     * check first that the point exists, since missing keys would read as latitude and longitude
     * 0.
     */
    private float distanceTo(String prefix, Location location) {
        float[] results = new float[1];
        Location.distanceBetween(Double.parseDouble(store.getString(prefix + LATITUDE, "0")), Double.parseDouble(store.getString(prefix + LONGITUDE, "0")),
                location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }
}
