/*
 * Keeps SDK flags, counters and the server's feature list in one multi-process SharedPreferences
 * store, fetching the store anew in every method and holding no values in fields. The feature list
 * is stored as a single JSON string: saveFeatures writes it, getFeature parses it and picks an
 * entry by name, and each typed getter wraps that entry, or null, in its config class. Every write
 * uses apply(), so it is queued asynchronously rather than committed before the method returns.
 */
package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talvato.android.quinoa.lib.configuration.FCMConfig;
import com.talvato.android.quinoa.lib.configuration.FeatureConfig;
import com.talvato.android.quinoa.lib.configuration.GeofencesConfig;
import com.talvato.android.quinoa.lib.configuration.InsertTestSurveyConfig;
import com.talvato.android.quinoa.lib.configuration.LocationPermissionCheckerConfig;
import com.talvato.android.quinoa.lib.configuration.RealTimeSurveysConfig;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.visit.external.NotificationConfigurator;
import com.talvato.android.quinoa.lib.visit.foregroundservice.ForegroundServiceConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The SDK's state and the feature configs the server sent, kept in preferences.
 */
public class SdkManager
{
    public static final String STORE_NAME = "sense360_sdk_manager";
    public static final String FEATURES_KEY = "features";
    public static final String SDK_STARTED_KEY = "sdk_started";
    public static final String DEBUG_MODE_KEY = "debug_mode";
    public static final String FOREGROUND_SERVICE_CONFIG_KEY = "foreground_service_config";
    public static final String SURVEY_NOTIFICATION_ICON_KEY = "survey_notification_icon";
    public static final String SERVICE_START_TIME_KEY = "service_start_time_";
    public static final String SENSOR_START_TIME_KEY = "sensor_start_time";
    public static final String TEST_SURVEY_DAY_KEY = "test_survey_day";
    public static final String TEST_SURVEY_COUNT_KEY = "test_survey_count";
    public static final String USER_OPTED_OUT_KEY = "user_opted_out";

    public static final String FEATURE_FCM = "fcm";
    public static final String FEATURE_GEOFENCES = "geofences";
    public static final String FEATURE_INSERT_TEST_SURVEY = "insert_test_survey";
    public static final String FEATURE_LOCATION_PERMISSION_CHECKER = "location_permission_checker";
    public static final String FEATURE_REAL_TIME_SURVEYS = "real_time_surveys";

    /**
     * Static, so every SdkManager in the process shares it, and volatile, so a value written on
     * one thread is seen by others; it lives only in memory, unlike the preference-backed state.
     */
    private static volatile NotificationConfigurator foregroundNotificationConfigurator;

    private final QuinoaContext quinoaContext;

    public SdkManager(QuinoaContext quinoaContext)
    {
        this.quinoaContext = quinoaContext;
    }

    private SharedPreferences getPreferences()
    {
        return quinoaContext.getMultiProcessSharedPreferences(STORE_NAME);
    }

    private List<FeatureConfig> getFeatures()
    {
        // Nothing saved yet gives an empty list, so every feature lookup then returns null.
        String json = getPreferences().getString(FEATURES_KEY, null);
        if (json == null)
        {
            return new ArrayList<>();
        }
        // The TypeToken supplies the generic List type Gson needs; saveFeatures never stores a
        // JSON null, so this returns a list.
        return GlobalGson.INSTANCE.fromJson(json, new TypeToken<List<FeatureConfig>>() {}.getType());
    }

    public void saveFeatures(List<FeatureConfig> features)
    {
        // A null list is stored as an empty JSON array, so the read path never parses a JSON null.
        getPreferences().edit().putString(FEATURES_KEY, GlobalGson.INSTANCE.toJson(features == null ? new ArrayList<>() : features)).apply();
    }

    private FeatureConfig getFeature(String name)
    {
        // Linear scan of a freshly parsed list, where the first match wins among duplicate names;
        // the name argument must not be null, while entries with a null name are skipped.
        for (FeatureConfig feature : getFeatures())
        {
            if (name.equals(feature.getName()))
            {
                return feature;
            }
        }
        return null;
    }

    public FCMConfig getFCMConfig()
    {
        // Each typed getter reparses the whole stored JSON, so repeated calls cost one parse each.
        return new FCMConfig(getFeature(FEATURE_FCM));
    }

    public GeofencesConfig getGeofencesConfig()
    {
        return new GeofencesConfig(getFeature(FEATURE_GEOFENCES));
    }

    public InsertTestSurveyConfig getInsertTestSurveyConfig()
    {
        return new InsertTestSurveyConfig(getFeature(FEATURE_INSERT_TEST_SURVEY));
    }

    public LocationPermissionCheckerConfig getLocationPermissionCheckerConfig()
    {
        return new LocationPermissionCheckerConfig(getFeature(FEATURE_LOCATION_PERMISSION_CHECKER));
    }

    public RealTimeSurveysConfig getRealTimeSurveysConfig()
    {
        return new RealTimeSurveysConfig(getFeature(FEATURE_REAL_TIME_SURVEYS));
    }

    /**
     * The names of the features the server sent, comma separated.
     */
    public String getRemotelyEnabledFeatures()
    {
        StringBuilder names = new StringBuilder();
        // Example: features named fcm and geofences give "fcm,geofences"; an empty or never-saved
        // list gives an empty string.
        for (FeatureConfig feature : getFeatures())
        {
            if (names.length() > 0)
            {
                names.append(',');
            }
            names.append(feature.getName());
        }
        return names.toString();
    }

    public ForegroundServiceConfig getForegroundServiceConfig()
    {
        String json = getPreferences().getString(FOREGROUND_SERVICE_CONFIG_KEY, null);
        if (json == null)
        {
            // Default when no config was ever stored: both flags false and both objects null.
            return new ForegroundServiceConfig(false, false, null, null);
        }
        return GlobalGson.INSTANCE.fromJson(json, ForegroundServiceConfig.class);
    }

    /**
     * The host app's hook on the foreground notification, kept for the life of the process; null
     * if none is set.
     */
    public NotificationConfigurator getForegroundNotificatioConfigurator()
    {
        return foregroundNotificationConfigurator;
    }

    public boolean isSdkStarted()
    {
        return getPreferences().getBoolean(SDK_STARTED_KEY, false);
    }

    public void setSdkStarted(boolean started)
    {
        getPreferences().edit().putBoolean(SDK_STARTED_KEY, started).apply();
    }

    public boolean isUserOptedOut()
    {
        return getPreferences().getBoolean(USER_OPTED_OUT_KEY, false);
    }

    public void setUserOptedOut(boolean optedOut)
    {
        getPreferences().edit().putBoolean(USER_OPTED_OUT_KEY, optedOut).apply();
    }

    public boolean isInDebugMode()
    {
        return getPreferences().getBoolean(DEBUG_MODE_KEY, false);
    }

    public boolean canShowSurveyNotifications()
    {
        return getRealTimeSurveysConfig().getSettings().getSurveyNotificationsEnabled();
    }

    /**
     * Counts a test survey against today's allowance; false once numPerDay were inserted today.
     */
    public boolean canInsertTestSurvey(int numPerDay)
    {
        SharedPreferences preferences = getPreferences();
        Calendar now = Calendar.getInstance();
        // The day key is the year times 1000 plus the day of year, unique per calendar day because
        // DAY_OF_YEAR never exceeds 366; the stored default 0 matches no real day.
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        // A stored day other than today means the count belongs to an earlier day, so it restarts
        // at 0.
        int count = preferences.getInt(TEST_SURVEY_DAY_KEY, 0) == today ? preferences.getInt(TEST_SURVEY_COUNT_KEY, 0) : 0;
        // Example with numPerDay 2: the first and second calls store counts 1 and 2 and return
        // true, and the third sees 2 and returns false until the day key changes. A numPerDay of 0
        // or less always refuses.
        if (count >= numPerDay)
        {
            return false;
        }
        preferences.edit().putInt(TEST_SURVEY_DAY_KEY, today).putInt(TEST_SURVEY_COUNT_KEY, count + 1).apply();
        return true;
    }

    /**
     * The survey notification icon the app set, else the app's icon.
     */
    public int getSurveyNotificationIcon()
    {
        // The default is the application's own icon resource id from its ApplicationInfo.
        return getPreferences().getInt(SURVEY_NOTIFICATION_ICON_KEY, quinoaContext.getContext().getApplicationInfo().icon);
    }

    /**
     * Milliseconds since the service last started, or -1 for its first start.
     */
    public long getRealServiceStartInterval(String serviceName)
    {
        // One key per service name; 0, the default for a never-saved key, is read as no earlier
        // start. Example: a start saved 5000 ms ago gives 5000.
        long lastStart = getPreferences().getLong(SERVICE_START_TIME_KEY + serviceName, 0);
        return lastStart == 0 ? -1 : System.currentTimeMillis() - lastStart;
    }

    public void saveRealServiceStartTime(String serviceName)
    {
        // Records the current time under the same per-service key that getRealServiceStartInterval
        // reads.
        getPreferences().edit().putLong(SERVICE_START_TIME_KEY + serviceName, System.currentTimeMillis()).apply();
    }

    public void saveSensorStartTime(long startTime)
    {
        getPreferences().edit().putLong(SENSOR_START_TIME_KEY, startTime).apply();
    }
}
