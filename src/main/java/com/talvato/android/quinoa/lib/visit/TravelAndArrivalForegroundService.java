/*
 * Runs the foreground part of visit detection: a departure intent puts the service in the
 * foreground with a notification and starts alarm-driven location pulling, an arrival intent
 * starts post-visit sensor pulling, and a stop intent ends the service. startCommand dispatches on
 * the intent action. The run id read from a departure intent is kept in a field and then attached
 * to every later event and to the notification's click intents. On arrival, three objects are
 * chained: the job-scheduler sensor controller reports to the PostVisitSensorsController, and that
 * controller has this service as a finish callback. destroy undoes the departure and arrival work:
 * it stops sensors, cancels the notification and pending location alarms, and clears the stored
 * start time.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.BaseService;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.geofences.GeofenceCalculator;
import com.talvato.android.quinoa.lib.geofences.GeofenceHelper;
import com.talvato.android.quinoa.lib.geofences.GeofenceManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.jobs.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerificationBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.external.NotificationConfigurator;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A bound and started service. Its lifecycle work is done in the create, destroy, startCommand and
 * finish overrides of BaseService, and setSensorController is overridden so the arrival path can
 * record the controller it creates.
 */
public class TravelAndArrivalForegroundService extends BaseService implements IRequestVisitLocationsViaJobScheduler {

    public static final String TAG = TravelAndArrivalForegroundService.class.getSimpleName();
    /**
     * The static tracer is used in the reflection catch blocks; the rest of the class uses the
     * inherited instance tracer.
     */
    public static final Tracer TRACER = new Tracer(TAG);
    /**
     * Fallback id for the notification built by this class. destroy cancels this id, and
     * isForegroundNotificationShowing checks it besides any configured id.
     */
    public static final int NOTIFICATION_ID = 201410141;
    /**
     * One binder per service instance, returned from every onBind call.
     */
    public final LocalBinder binder = new LocalBinder();
    /**
     * Departure, arrival and stop are the only three actions startCommand accepts; any other
     * action is logged as an error.
     */
    public static final String ARRIVAL_ACTION = "arrival";
    public static final String DEPART_ACTION = "depart";
    public static final String ACTION_STOP_FOREGROUND = "stop_foreground";
    /**
     * Correlation ids are read from arrival intents only, and only to add them to the arrival
     * event.
     */
    public static final String VISIT_CORRELATION_ID_KEY = "service_correlation_id";
    public static final String VISIT_PARENT_CORRELATION_ID_KEY = "service_parent_correlation_id";
    /**
     * Used both as an intent extra key and as an event detail key, so the same run id can be
     * followed from the departure intent into events and notification click intents.
     */
    public static final String TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID = "run_id";
    /**
     * The keys below name event detail entries; their values are always stored as strings, such as
     * "true" or "false".
     */
    public static final String IS_NOTIFICATION_SHOWING = "is_notification_showing";
    public static final String LOCATION_PERMISSION_STATUS = "location_permission_enabled";
    public static final String NOTIFICATIONS_ENABLED = "notifications_permission_enabled";
    public static final String NOTIFICATION_CHANNEL_IMPORTANCE = "notifications_channel_importance";
    public static final String LAUNCH_INTENT_KEY = "launch_intent";
    public static final String MORE_INFO_ACTIVITY_KEY = "activity";
    public static final String MORE_INFO_URL_KEY = "url";
    /**
     * Base of the default More Info link; getMoreInfoUrl appends the query parameters.
     */
    public static final String MORE_INFO_URL = "https://privacy.optout.example/data_optout";
    public static final String START_COMMAND_ERROR_MESSAGE = "error_message";
    /**
     * This channel id must stay the same in four places: channel creation, setChannelId, the hide
     * action's settings intent and the channel importance lookup.
     */
    public static final String FOREGROUND_NOTIFICATIONS_CHANNEL_ID = "com.talvato.android.quinoa.data_collection_channel";
    public static final String FOREGROUND_NOTIFICATIONS_CHANNEL_NAME = "Location Notifications";


    /**
     * Null until the first arrival. Each arrival replaces it with a new controller, and departure
     * and destroy stop the current one.
     */
    public PostVisitSensorsController postVisitSensorsController;
    /**
     * Stays null until a departure intent carries a run id extra. After that it keeps its value
     * for all later intents handled by this service instance.
     */
    public String travelAndArrivalForegroundServiceRunId;


    public TravelAndArrivalForegroundService() {
        super();
    }


    /**
     * Holds the service through a WeakReference, so a client that keeps the binder does not keep
     * the service reachable. getService returns null before the first onBind and after the service
     * has been collected.
     */
    public static class LocalBinder extends Binder {
        public WeakReference<TravelAndArrivalForegroundService> weakService;

        public TravelAndArrivalForegroundService getService() {
            return weakService == null ? null : weakService.get();
        }

        public void onBind(TravelAndArrivalForegroundService service) {
            weakService = new WeakReference<>(service);
        }
    }


    @Override
    public void create() {
    }


    @Override
    public void lowMemory() {
    }


    @Override
    public void trimMemory(int level) {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind points the binder at this instance again before the binder is returned.
        binder.onBind(this);
        return binder;
    }


    @Override
    public void stopLocationUpdates() {
        // Nothing to do here
    }


    @Override
    public void destroy() {
        tracer.trace("destroy");
        // The event is logged before the notification is cancelled, so IS_NOTIFICATION_SHOWING
        // records the state before teardown.
        getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_COMPLETE, TravelAndArrivalForegroundService.class, "destroy", destroyLogDetails());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (postVisitSensorsController != null) {
                postVisitSensorsController.stop();
            }

            // Only the fixed NOTIFICATION_ID is cancelled here; a notification shown under a
            // configured id is left to the system when the service stops.
            getNotificationManager().cancel(NOTIFICATION_ID);
            // Cancels the alarms set by requestLocationUpdates during departure.
            getVisitLocationByAlarmPuller().cancelAllPendingUpdates();
        } else {
            tracer.traceError(new RuntimeException("Received onDestroy but running on < Android version 26"));
        }

        // Runs on every SDK level and removes the "start_time" entry written by
        // saveServiceStartTime.
        clearServiceStartTime();
    }


    /**
     * Logs the finish event, adding the run id if one is known, then stops the service, which
     * leads to destroy.
     */
    @Override
    public void finish() {
        Map<String, String> details = new HashMap<>();
        if (travelAndArrivalForegroundServiceRunId != null) {
            details.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, travelAndArrivalForegroundServiceRunId);
        }
        getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_FINISH, TravelAndArrivalForegroundService.class, "finish", details);
        stopSelf();
    }


    /**
     * Expects a non-null intent, because the action is read from it with no null check. A missing
     * or null action falls through to the unknown-action branch, which logs "Unknown action:
     * null".
     */
    @Override
    public void startCommand(Intent intent, int flags, int startId) {
        tracer.trace("on Start");

        if (DEPART_ACTION.equals(intent.getAction())) {
            tracer.trace("Departed");
            // The last visit's sensors end here; their finish would otherwise stop this travel.
            if (postVisitSensorsController != null) {
                postVisitSensorsController.stop();
            }
            // Records the departure time in the multi-process preferences; destroy removes it
            // again.
            saveServiceStartTime();
            // Must run before startTravellingLocationPulling, because it copies the run id from
            // the intent into the field. The permission logs and the notification click intents
            // built next read that field.
            logDepartureActionFromIntent(intent, EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_DEPART, "startCommand");
            startTravellingLocationPulling(intent);

        } else if (ARRIVAL_ACTION.equals(intent.getAction())) {
            tracer.trace("Arrival. Start Sensors.");
            getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ARRIVAL, TravelAndArrivalForegroundService.class, "startCommand", arrivalLogDetailsFromIntent(intent));
            // Below Android 8 nothing is started; the arrival is only recorded as a start-command
            // error.
            if (shouldStartSensors()) {
                startSensors(intent);
            } else {
                String errorMessage = "Received start intent but running on < Android version 26";
                logStartCommandError(errorMessage);
                tracer.traceError(new RuntimeException(errorMessage));
            }
        } else if (ACTION_STOP_FOREGROUND.equals(intent.getAction())) {
            // stopForeground(true) also removes the foreground notification, which stopSelf alone
            // does not ask for.
            stopSelf();
            stopForeground(true);
        } else {
            String errorMessage = "Unknown action: " + intent.getAction();
            logStartCommandError(errorMessage);
            tracer.traceError(new RuntimeException(errorMessage));
        }
    }


    /**
     * Reads the pulling parameters from the departure intent. A missing expiration or interval
     * becomes 0, and a missing alarm interval becomes DEFAULT_ALARM_INTERVAL_MS. The service
     * enters the foreground before permissions are logged and location updates are scheduled.
     */
    private void startTravellingLocationPulling(Intent intent) {
        long expirationDuration = intent.getLongExtra("locRequestExpirationMs", 0);
        long locRequestInterval = intent.getLongExtra("locRequestIntervalMs", 0);
        String detectTypeName = intent.getStringExtra("extra_detect_type");
        String visitTypeName = intent.getStringExtra("extra_visit_type");
        long alarmIntervalMs = intent.getLongExtra("extra_alarm_interval", VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS);
        showNotification();
        logLocationAndNotificationPermissionsStatus();
        requestLocationUpdates(alarmIntervalMs, expirationDuration, locRequestInterval, DetectType.fromName(detectTypeName), VisitType.fromName(visitTypeName));
    }


    /**
     * Picks the notification for startForeground. If the config names an id and DeviceServices
     * finds a notification with that id, that notification is reused under that id. Otherwise this
     * class builds its own and uses NOTIFICATION_ID. For example, a configured id of 7 with no
     * matching notification gives the built notification under NOTIFICATION_ID, plus an error
     * event.
     */
    private void showNotification() {
        tracer.trace("Show notification");

        Notification notification;
        int notificationIdToUse;
        ForegroundServiceConfig config = getSdkManager().getForegroundServiceConfig();

        if (config.isNotificationIdSpecified()) {
            int notificationId = config.getNotificationId();
            notification = getDeviceServices().getNotification(notificationId);
            if (notification == null) {
                notificationIdToUse = NOTIFICATION_ID;
                notification = buildNotification(config);
                getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR, TravelAndArrivalForegroundService.class, "showNotification", "Could not load notification from status bar, showing ExampleCo Notification instead.");
            } else {
                notificationIdToUse = notificationId;
            }
        } else {
            notificationIdToUse = NOTIFICATION_ID;
            notification = buildNotification(config);
        }

        startForeground(notificationIdToUse, notification);
    }


    /**
     * Builds the notification. The channel is created first on Android 8 and later. The click
     * intent is added only when openAppOnClick is set, and the small icon only when the configured
     * id is non-zero. Two actions are added, More Info and Hide. Any configurator runs last on the
     * finished builder, so its changes take precedence over every value set above.
     */
    private Notification buildNotification(ForegroundServiceConfig config) {
        QuinoaContext context = getQuinoaContext();
        NotificationCompat.Builder mBuilder = context.createNotificationBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.createNotificationChannel(FOREGROUND_NOTIFICATIONS_CHANNEL_ID, FOREGROUND_NOTIFICATIONS_CHANNEL_NAME);
        }

        if (config.openAppOnClick()) {
            mBuilder.setContentIntent(notificationContentIntent(context));
        }

        int iconId = config.getNotificationIconId();
        if (iconId != 0) {
            mBuilder.setSmallIcon(iconId);
        }

        mBuilder.setContentTitle(config.getTitle());
        mBuilder.setContentText(config.getMessage());

        NotificationCompat.Action moreInfoAction = notificationMoreInfoAction();
        if (moreInfoAction != null) {
            mBuilder.addAction(moreInfoAction);
        }

        NotificationCompat.Action hideAction = notificationHideAction();
        if (hideAction != null) {
            mBuilder.addAction(hideAction);
        }

        mBuilder.setAutoCancel(false);
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setVibrate(new long[0]);
        mBuilder.setChannelId(FOREGROUND_NOTIFICATIONS_CHANNEL_ID);

        NotificationConfigurator configurator = getSdkManager().getForegroundNotificatioConfigurator();
        if (configurator != null) {
            configurator.configure(getApplicationContext(), mBuilder);
        }

        return mBuilder.build();
    }


    /**
     * True if either the configured notification id or NOTIFICATION_ID is currently found by
     * DeviceServices. If the config names no id, only NOTIFICATION_ID is checked.
     */
    private boolean isForegroundNotificationShowing() {
        ForegroundServiceConfig config = getSdkManager().getForegroundServiceConfig();
        if (config.isNotificationIdSpecified()) {
            int notificationId = config.getNotificationId();
            if (getDeviceServices().getNotification(notificationId) != null) {
                return true;
            }
        }

        return (getDeviceServices().getNotification(NOTIFICATION_ID) != null);
    }


    /**
     * Nothing is logged until a departure has supplied a run id, so both permission events are
     * always tied to a run.
     */
    private void logLocationAndNotificationPermissionsStatus(){
        if (getTravelAndArrivalForegroundServiceRunId() != null){
            logLocationPermissionWithRunId(getTravelAndArrivalForegroundServiceRunId());
            logNotificationsPermissionWithRunId(getTravelAndArrivalForegroundServiceRunId());
        }
    }


    private void logLocationPermissionWithRunId(String runId){
        Map<String, String> locationPermissionDetails = new HashMap<>();
        locationPermissionDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, runId);
        // Records whether background location is granted, as "true" or "false".
        locationPermissionDetails.put(LOCATION_PERMISSION_STATUS, Boolean.toString(permissionChecker().isBackgroundLocationGranted(getQuinoaContext().getContext())));
        getGeneralEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_LOC_PERMISSION, TravelAndArrivalForegroundService.class, "logLocationPermissionWithRunId", locationPermissionDetails);
    }


    private void logNotificationsPermissionWithRunId(String runId){
        Map<String, String> notifyPermissionDetails = new HashMap<>();
        notifyPermissionDetails.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, runId);
        // Records whether notifications are enabled for the whole app. The channel importance is
        // added next, when it is available.
        notifyPermissionDetails.put(NOTIFICATIONS_ENABLED, Boolean.toString(areNotificationsEnabled(getQuinoaContext().getContext())));
        addNotificationChannelImportanceLevelToEventDetails(notifyPermissionDetails, getQuinoaContext().getContext(), FOREGROUND_NOTIFICATIONS_CHANNEL_ID);
        getGeneralEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_NOTIFY_PERMISSION, TravelAndArrivalForegroundService.class, "logNotificationsPermissionWithRunId", notifyPermissionDetails);
    }

    public boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }


    /**
     * Wires the finish chain before anything starts: the job-scheduler controller reports to the
     * PostVisitSensorsController, and that controller reports to this service. The controller is
     * stored in the field before start, so a later departure or destroy can stop it. FAKE visits
     * also get a data-collection verification callback, which is registered after start.
     */
    private void startSensors(Intent intent) {
        JobSchedulerSensorPullingController jobSchedulerSensorPullingController = getJobSchedulerSensorPullingController();
        // The local variable shadows the field; the field is set by setSensorController.
        PostVisitSensorsController postVisitSensorsController = getPostVisitSensorsController(jobSchedulerSensorPullingController);
        jobSchedulerSensorPullingController.setFinishCallback(postVisitSensorsController);
        postVisitSensorsController.addFinishCallback(this);
        setSensorController(postVisitSensorsController);
        Visit visit = getVisitIntentMarshaller().extract(intent);
        tracer.trace("Saving Sensor Start Time: " + getTimeHelper().getCurrentTimeInMills());
        // Reads the time again instead of reusing the traced value, so the two can differ by the
        // time between the calls.
        getSdkManager().saveSensorStartTime(getTimeHelper().getCurrentTimeInMills());
        postVisitSensorsController.start(visit, getSensorConfigSettings());

        if (visit.getVisitType() == VisitType.FAKE) {
            postVisitSensorsController.addFinishCallback(getDataCollectionVerification());
        }
    }


    /**
     * Builds the More Info action. By default it opens DataOptOutWebViewActivity with a URL extra.
     * A configured custom activity name replaces that intent, and the replacement carries no URL
     * extra. If the class cannot be loaded, the default activity intent is kept, but without the
     * URL extra.
     */
    private NotificationCompat.Action notificationMoreInfoAction() {
        // Default More info is a link to the data opt-out page
        Intent moreInfoIntent = new Intent(this, DataOptOutWebViewActivity.class);

        ForegroundServiceConfig config = getSdkManager().getForegroundServiceConfig();
        // A custom More info activity overrides the default opt-out page
        String customActivityName = config.getCustomMoreInfoActivityName();
        if (customActivityName != null) {
            try {
                Class activityClass = Class.forName(customActivityName);
                moreInfoIntent = new Intent(this, activityClass);
                // This event is logged each time the action is built, not when the user taps it.
                logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO, "onMoreInfoClicked", moreInfoIntent, customActivityName);
            } catch (ClassNotFoundException | LinkageError CNF) {
                TRACER.traceError(new RuntimeException("Cannot find Class for custom More Info Activity"));
            }
        } else {
            // No custom More info activity: use the default More info link
            String moreInfoUrl = getMoreInfoUrl();
            moreInfoIntent.putExtra(MORE_INFO_URL_KEY, moreInfoUrl);
            logForegroundNotificationMoreInfoClickEventWithUrl(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO, "onMoreInfoClicked", moreInfoIntent, moreInfoUrl);
        }
        // The run id is added after the target is chosen, so it ends up on whichever intent is
        // used.
        addRunIdToForegroundNotificationIntent(moreInfoIntent);
        moreInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is also used by the content intent; the hide action uses 1.
        // FLAG_UPDATE_CURRENT makes a rebuilt notification refresh the extras of an existing
        // matching PendingIntent.
        PendingIntent moreInfoPendingIntent = PendingIntent.getActivity(this, 0,
                moreInfoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Action.Builder(0, "More Info", moreInfoPendingIntent).build();
    }


    private String getMoreInfoUrl() {
        final QuinoaContext context = getQuinoaContext();
        final String appName = context.getAppName();
        // Values are URL-encoded. For example, user id "u1", app id "a7" and app name
        // "Demo" give MORE_INFO_URL + "?user_id=u1&p=2&app_id=a7&appname=Demo". With a null or
        // empty app name, the "&appname=" part is left off.
        String moreInfoUrl = MORE_INFO_URL + "?user_id=" + Uri.encode(getUserDataManager().getUserId()) + "&p=2&app_id=" + Uri.encode(context.getAppId());
        if (appName == null || appName.isEmpty()) {
            tracer.traceWarning("More info URL: Missing app name.");
        } else {
            moreInfoUrl += "&appname=" + Uri.encode(appName);
        }

        return moreInfoUrl;
    }


    /**
     * Opens the system settings screen for this app's foreground channel, where the user can turn
     * the channel off. The hide event is logged when the action is built.
     */
    private NotificationCompat.Action notificationHideAction() {
        Intent hideNotificationIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getBaseContext().getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, FOREGROUND_NOTIFICATIONS_CHANNEL_ID)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getGeneralEventLogger().logNoLoc(EventTypes.VD_FOREGROUND_NOTIFICATION_HIDE, TravelAndArrivalForegroundService.class, "onHideClicked", "");

        // Request code 1 keeps this PendingIntent apart from the activity PendingIntents that use
        // code 0.
        PendingIntent hideNotificationPendingIntent = PendingIntent.getActivity(this, 1, hideNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, "Hide Notification", hideNotificationPendingIntent).build();
    }


    /**
     * Builds the notification's click intent. The run id is put on the app's launch intent first.
     * A loadable custom launch activity then replaces that intent with a new one that does not
     * carry the run id. If the class cannot be loaded, the launch intent is kept.
     */
    private PendingIntent notificationContentIntent(QuinoaContext context) {
        // Default activity for clicking notification is Launch activity
        Intent notificationClickedIntent = context.getLaunchIntentForApp();
        addRunIdToForegroundNotificationIntent(notificationClickedIntent);

        // A custom activity for clicking notification overrides the Launch activity
        String customActivityName = getCustomActivityLaunchName();
        if (customActivityName != null) {
            try {
                Class activityClass = Class.forName(customActivityName);
                notificationClickedIntent = new Intent(this, activityClass);
                // The custom-activity case is logged under the MORE_INFO event type with the
                // method name "onNotificationClicked". No run id is found here, because the
                // replacement intent has none.
                logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes.VD_FOREGROUND_NOTIFICATION_MORE_INFO, "onNotificationClicked", notificationClickedIntent, customActivityName);
            } catch (ClassNotFoundException | LinkageError CNF) {
                TRACER.traceError(new RuntimeException("Cannot find Class for custom Notification Clicked Activity"));
            }
        } else {
            logForegroundNotificationClickEventWithIntent(EventTypes.VD_FOREGROUND_NOTIFICATION_CLICK, "onNotificationClicked", notificationClickedIntent);
        }
        // The flags go on whichever intent was finally chosen.
        notificationClickedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0,
                notificationClickedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Returns null when there is no config or when no custom launch activity is set; either way
     * the launch intent is used.
     */
    public String getCustomActivityLaunchName() {
        ForegroundServiceConfig config = getSdkManager().getForegroundServiceConfig();
        if (config != null) {
            return config.getCustomLaunchActivityName();
        }
        return null;
    }


    /**
     * Copies the run id only when the intent's extras hold that key. The value is read as a
     * String.
     */
    private void addRunIdToEventDetailValues(Map<String, String> values, Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID)) {
            values.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, intent.getExtras().getString(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID));
        }
    }

    /**
     * The importance key is added only on Android 8 and later, and only once the channel has been
     * created. Otherwise the key is absent.
     */
    private void addNotificationChannelImportanceLevelToEventDetails(Map<String, String> notifyPermissionDetails, Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    if (channel != null) {
                        notifyPermissionDetails.put(NOTIFICATION_CHANNEL_IMPORTANCE, Integer.toString(notificationManager.getNotificationChannel(channelId).getImportance()));
                    }
                }
            }
        }
    }


    /**
     * Changes the given intent in place and returns that same intent. Nothing is added while the
     * run id is null.
     */
    private Intent addRunIdToForegroundNotificationIntent(Intent notificationIntent) {
        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            notificationIntent.putExtra(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
        }
        return notificationIntent;
    }


    /**
     * The launch target's class name is added only for intents with an explicit component.
     */
    private void logForegroundNotificationClickEventWithIntent(EventTypes eventTypeName, String method, Intent launchIntent) {
        Map<String, String> clickEventDetails = new HashMap<>();
        addRunIdToEventDetailValues(clickEventDetails, launchIntent);

        if (launchIntent.getComponent() != null) {
            clickEventDetails.put(LAUNCH_INTENT_KEY, launchIntent.getComponent().getClassName());
        }
        getGeneralEventLogger().logNoLoc(eventTypeName, TravelAndArrivalForegroundService.class, method, clickEventDetails);
    }


    private void logForegroundNotificationMoreInfoClickEventWithActivity(EventTypes eventType, String method, Intent moreInfoClickIntent, String activityName) {
        Map<String, String> moreInfoClickDetails = new HashMap<>();
        addRunIdToEventDetailValues(moreInfoClickDetails, moreInfoClickIntent);
        moreInfoClickDetails.put(MORE_INFO_ACTIVITY_KEY, activityName);
        getGeneralEventLogger().logNoLoc(eventType, TravelAndArrivalForegroundService.class, method, moreInfoClickDetails);
    }


    private void logForegroundNotificationMoreInfoClickEventWithUrl(EventTypes eventType, String method, Intent moreInfoClickIntent, String url) {
        Map<String, String> moreInfoClickDetails = new HashMap<>();
        addRunIdToEventDetailValues(moreInfoClickDetails, moreInfoClickIntent);
        moreInfoClickDetails.put(MORE_INFO_URL_KEY, url);
        getGeneralEventLogger().logNoLoc(eventType, TravelAndArrivalForegroundService.class, method, moreInfoClickDetails);
    }


    /**
     * Start-command failures share the notification error event type and are told apart by the
     * error message detail.
     */
    private void logStartCommandError(String errorMessage){
        Map<String, String> eventDetails = new HashMap<>();
        eventDetails.put(START_COMMAND_ERROR_MESSAGE, errorMessage);
        getGeneralEventLogger().logNoLoc(EventTypes.VD_TRAVEL_FOREGROUND_NOTIFICATION_ERROR, TravelAndArrivalForegroundService.class, "startCommand", eventDetails);
    }

    /**
     * Besides logging, this method sets the run id field, which later steps depend on. Any
     * exception is caught and only written to Log. For example, an intent with no extras throws at
     * the containsKey call, so the run id is not updated and no departure event is logged.
     */
    private void logDepartureActionFromIntent(Intent intent, EventTypes eventRecord, String method) {
        try {
            Map<String, String> values = new HashMap<>();
            values.put("locRequestExpirationMs", Long.toString(intent.getLongExtra("locRequestExpirationMs", 0L)));
            values.put("locRequestIntervalMs", Long.toString(intent.getLongExtra("locRequestIntervalMs", 0L)));
            values.put("extra_detect_type", intent.getStringExtra("extra_detect_type"));
            values.put("extra_visit_type", intent.getStringExtra("extra_visit_type"));
            // When the extra is missing, the logged alarm interval is 0, while
            // startTravellingLocationPulling uses DEFAULT_ALARM_INTERVAL_MS in the same case.
            values.put("extra_alarm_interval", Long.toString(intent.getLongExtra("extra_alarm_interval", 0L)));

            if (intent.getExtras().containsKey(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID)) {
                travelAndArrivalForegroundServiceRunId = (intent.getExtras().getString(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID));
                values.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
            }

            values.put(IS_NOTIFICATION_SHOWING, Boolean.toString(isForegroundNotificationShowing()));
            getGeneralEventLogger().logNoLoc(eventRecord, getClass(), method, values);
        } catch (Exception e) {
            Log.e(TravelAndArrivalForegroundService.class.getSimpleName(), "logRecordFailed: " + e.getMessage());
        }
    }

    /**
     * Builds the arrival event details: the correlation ids from the intent, the run id kept from
     * departure, and whether a notification is currently found.
     */
    private Map<String, String> arrivalLogDetailsFromIntent(Intent intent) {
        Map<String, String> values = new HashMap<>();

        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey(VISIT_CORRELATION_ID_KEY)) {
                values.put(VISIT_CORRELATION_ID_KEY, intent.getExtras().getString(VISIT_CORRELATION_ID_KEY));
            }
            if (intent.getExtras().containsKey(VISIT_PARENT_CORRELATION_ID_KEY)) {
                values.put(VISIT_PARENT_CORRELATION_ID_KEY, intent.getExtras().getString(VISIT_PARENT_CORRELATION_ID_KEY));
            }
        }

        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            values.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
        }

        values.put(IS_NOTIFICATION_SHOWING, Boolean.toString(isForegroundNotificationShowing()));
        return values;
    }


    /**
     * Builds the destroy event details: the run id, if known, and the notification state before
     * teardown.
     */
    private Map<String, String> destroyLogDetails() {
        Map<String, String> values = new HashMap<>();

        if (getTravelAndArrivalForegroundServiceRunId() != null) {
            values.put(TRAVEL_AND_ARRIVAL_FOREGROUND_SERVICE_RUN_ID, getTravelAndArrivalForegroundServiceRunId());
        }

        values.put(IS_NOTIFICATION_SHOWING, Boolean.toString(isForegroundNotificationShowing()));
        return values;
    }


    /**
     * Called from startSensors, so the controller of the latest arrival is the one that gets
     * stopped.
     */
    @Override
    public void setSensorController(PostVisitSensorsController controller) {
        postVisitSensorsController = controller;
    }


    /**
     * apply() writes asynchronously; the value goes to the multi-process store returned by
     * getSharedPreferences.
     */
    private void saveServiceStartTime() {
        SharedPreferences computationsPrefs = getSharedPreferences();
        computationsPrefs.edit().putLong("start_time", getTimeHelper().getCurrentTimeInMills()).apply();
    }


    private void clearServiceStartTime() {
        SharedPreferences computationsPrefs = getSharedPreferences();
        computationsPrefs.edit().remove("start_time").apply();
    }


    public boolean shouldStartSensors() {
        // Start sensors on arrival only on >= Android 26
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public String getTravelAndArrivalForegroundServiceRunId() {
        return travelAndArrivalForegroundServiceRunId;
    }

    /**
     * Shows the notification again and calls startForeground, as on departure, but without
     * requesting location updates.
     */
    public void forceForeground() {
        showNotification();
    }


    public DataCollectionVerification getDataCollectionVerification() {
        return DataCollectionVerificationBuilder.build(getQuinoaContext());
    }


    /**
     * The getters below build a new helper on every call, so no state is shared between calls
     * through these objects.
     */
    public DeviceServices getDeviceServices() {
        return new DeviceServices(quinoaContext);
    }


    public UserDataManager getUserDataManager() {
        return new UserDataManager(getQuinoaContext());
    }


    /**
     * The multi-process store that holds the "start_time" entry.
     */
    public SharedPreferences getSharedPreferences() {
        return getQuinoaContext().getMultiProcessSharedPreferences("arrival_foreground_detector_file_store");
    }


    private PermissionChecker permissionChecker() {
        return new PermissionChecker(new PermissionUtils(), false);
    }


    public VisitIntentMarshaller getVisitIntentMarshaller() {
        return new VisitIntentMarshaller(quinoaContext);
    }


    /**
     * The config is read when startSensors runs. If no config has been loaded yet, the controller
     * is started with null settings.
     */
    public SensorConfigSettings getSensorConfigSettings() {
        // Sensor settings come from the shared ConfigProvider at the moment sensors start; null
        // before any config is loaded.
        ConfigSettingsStatusResult configSettingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        return configSettingsStatusResult == null ? null : configSettingsStatusResult.getSensorConfigSettings();
    }


    public SdkManager getSdkManager() {
        return new SdkManager(quinoaContext);
    }


    public JobSchedulerSensorPullingController getJobSchedulerSensorPullingController() {
        return new JobSchedulerSensorPullingController(quinoaContext.getAlarmManager(), getTimeHelper());
    }


    /**
     * Builds the controller graph. Geofencing flows from the play-services client through
     * GeofenceHelper and GeofenceManager into the PersonalizedPlacesManager inside
     * DataCollectionManager. The passed flightController goes into SensorPullingManager, and
     * startSensors sets it to report back to the controller built here.
     */
    public PostVisitSensorsController getPostVisitSensorsController(JobSchedulerSensorPullingController flightController) {
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(quinoaContext.getContext());
        GeofenceHelper geofenceHelper = new GeofenceHelper(geofencingClient, GeneralEventLogger.INSTANCE);
        GeofenceManager geofenceManager = new GeofenceManager(quinoaContext, geofenceHelper, new GeofenceCalculator());

        return new PostVisitSensorsController(
                new SensorPullingManager(
                        new BuilderFactory(),
                        ConfigProvider.INSTANCE,
                        flightController
                ),
                quinoaContext,
                new PostVisitRecorderBuilder(quinoaContext),
                new UserDataManager(quinoaContext),
                new DataCollectionManager(
                        new PersonalizedPlacesManager(quinoaContext, geofenceManager),
                        new LocationForPersonalizedPlaceChecker(),
                        new Random()
                )
        );
    }


    /**
     * A new puller is made on each call. Both restartPeriodicUpdates on departure and
     * cancelAllPendingUpdates in destroy go through instances made here.
     */
    public VisitLocationByAlarmPuller getVisitLocationByAlarmPuller() {
        QuinoaContext quinoaContext = getQuinoaContext();
        return new VisitLocationByAlarmPuller(quinoaContext, new AlarmManagerCompat(quinoaContext.getAlarmManager()), new TimeHelper());
    }


    public TimeHelper getTimeHelper() {
        return new TimeHelper();
    }


    /**
     * Packs the departure parameters into one VisitLocationRequest and passes it to
     * restartPeriodicUpdates on a new puller each time a departure arrives.
     */
    private void requestLocationUpdates(long alarmIntervalMs, long expirationDurationMs, long locationRequestIntervalMs, DetectType detectType, VisitType visitType) {
        VisitLocationRequest locRequest =
                new VisitLocationRequest(
                        alarmIntervalMs,
                        expirationDurationMs,
                        locationRequestIntervalMs,
                        detectType,
                        visitType
                );
        getVisitLocationByAlarmPuller().restartPeriodicUpdates(locRequest);
    }


    /**
     * destroy uses it to cancel NOTIFICATION_ID.
     */
    public NotificationManager getNotificationManager() {
        return quinoaContext.getNotificationManager();
    }
}
