package com.talvato.android.quinoa.lib.events;

import android.content.Context;
import android.util.Log;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorEventItemRecorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows to log general information, not related to any particular visit
 */
public class GeneralEventLogger
{
    /**
     * Singleton entry point for visit-independent logging. Every log call builds a new recorder
     * chain, then writes and closes it.
     */
    public static final String TAG = "GeneralEventLogger";
    public static final String DEBUG_LOGGING_ENABLED = "debugLoggingEnabled";
    /**
     * Created at class load. Its constructor resolves the application context through
     * Sense360Internal right away.
     */
    public static final GeneralEventLogger INSTANCE = new GeneralEventLogger();
    public static final int DEFAULT_MAX_GENERAL_FILE_SIZE_KB = 1000;

    public Context context;
    public QuinoaContext quinoaContext;

    /**
     * Fills quinoaContext eagerly; getContext() falls back to the application context.
     */
    public GeneralEventLogger()
    {
        getQuinoaContext();
    }

    public GeneralEventLogger(Context context, QuinoaContext quinoaContext)
    {
        this.context = context;
        this.quinoaContext = quinoaContext;
    }

    private Context getContext()
    {
        if (context == null)
        {
            context = Sense360Internal.getApplicationContext();
        }
        return context;
    }

    public VisitDetectorEventItemRecorder buildRecorder(QuinoaContext quinoaContext)
    {
        final EventItemFileDirectory outputDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR));
        // Configured in KB and converted to bytes; the default gives 1000 * 1024 = 1,024,000
        // bytes. Keep the value at or below 2,097,151 KB so the int product stays positive.
        final int maxFileSize = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxVisitDetectorFileSizeKb",
                Integer.valueOf(DEFAULT_MAX_GENERAL_FILE_SIZE_KB)).intValue() * 1024;
        EventItemFile eventItemFile = new EventItemFile(
                outputDirectory,
                EventItemFileTypes.REGULAR,
                new EventItemFileManagerPersistent(quinoaContext, VisitDetector.TAG),
                maxFileSize, 0
        );
        final EventItemRecorder recorder = new EventItemRecorder(
                eventItemFile,
                new EventItemWriterJson(new TimeHelper(), new EventItemIdGenerator(), new DeviceServices(quinoaContext),
                        new PermissionChecker(new PermissionUtils(), false), new SdkManager(quinoaContext))
        );

        // The auto-closable wrapper lets each recorder built per call release its file once the
        // write is done.
        return new VisitDetectorEventItemRecorder(new EventItemRecorderAutoClosable(recorder));
    }

    public QuinoaContext getQuinoaContext()
    {
        // The QuinoaContext is also rebuilt when it exists but holds no Android context.
        if (quinoaContext == null || quinoaContext.getContext() == null)
        {
            quinoaContext = new QuinoaContext(getContext());
        }
        return quinoaContext;
    }

    public UserDataManager getUserDataManager()
    {
        return new UserDataManager(quinoaContext);
    }

    /**
     * Debug events are recorded only when the VISIT_DETECTOR section sets debugLoggingEnabled. A
     * missing result, section or key counts as false.
     */
    public boolean isDebugLoggingEnabled()
    {
        final ConfigSettingsStatusResult configSettingsResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        if (configSettingsResult == null || configSettingsResult.getSensorConfigSettings() == null)
        {
            return false;
        }

        GeneralConfigSection generalVisitDetectConfig = configSettingsResult.getSensorConfigSettings().getGeneralSections().get(GeneralConfigType.VISIT_DETECTOR.toString());
        if (generalVisitDetectConfig == null)
        {
            return false;
        }

        boolean debugLoggingEnabled = false;

        final Boolean boolVal = generalVisitDetectConfig.getBooleanValue(DEBUG_LOGGING_ENABLED);
        if (boolVal != null)
        {
            debugLoggingEnabled = boolVal;
        }

        return debugLoggingEnabled;
    }

    /**
     * Logs a specific event
     *
     * @param baseEventData with data about the event
     * @param containsLoc   to specify if it contains location data
     * @return boolean to indicate successful completion
     */
    public boolean log(BaseEventData baseEventData, boolean containsLoc)
    {
        // Throws instead of returning false, so callers must pass false and strip location data
        // first.
        if (containsLoc)
        {
            throw new RuntimeException("Location data must be obfuscated to be logged");
        }

        // Also initializes quinoaContext, which buildRecorder below reads directly.
        if (getQuinoaContext() == null || getQuinoaContext().getContext() == null)
        {
            return false;
        }

        try
        {
            // Non-debug events are always written; debug events only when config allows them.
            if (!baseEventData.getEventType().isDebugEvent() || isDebugLoggingEnabled())
            {
                buildRecorder(quinoaContext).onEventOccured(
                        new GeneralEventItemSource(quinoaContext, ConfigProvider.INSTANCE.getConfigId()),
                        baseEventData
                );
                return true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception saving log file");
        }
        return false;
    }

    /**
     * Log without location data
     *
     * @param eventType   to log
     * @param baseClass   to log for
     * @param methodName  to log events against, for debug purposes
     */
    public boolean logNoLoc(EventTypes eventType, Class<?> baseClass, String methodName)
    {
        // Every overload writes through the shared INSTANCE, whatever object it is called on.
        // Capture and event time are both set to now.
        Map<String, String> refVal = new HashMap<>();
        refVal.put("class", baseClass.getSimpleName());
        refVal.put("method", methodName);
        return INSTANCE.log(new GenericEventData(new Date(), eventType, refVal), false);
    }

    /**
     * Log without location data
     *
     * @param eventType   to log
     * @param baseClass   to log for
     * @param methodName  to log events against, for debug purposes
     * @param logMsg      to log events against, for debug purposes
     */
    public boolean logNoLoc(EventTypes eventType, Class<?> baseClass, String methodName, String logMsg)
    {
        Map<String, String> refVal = new HashMap<>();
        refVal.put("class", baseClass.getSimpleName());
        refVal.put("method", methodName);
        refVal.put("msg", logMsg);
        return INSTANCE.log(new GenericEventData(new Date(), eventType, refVal), false);
    }

    /**
     * Log without location data
     *
     * @param eventType   to log
     * @param baseClass   to log for
     * @param methodName  to log events against, for debug purposes
     * @param extraData   to also log at the same time
     */
    public boolean logNoLoc(EventTypes eventType, Class<?> baseClass, String methodName, Map<String, String> extraData)
    {
        Map<String, String> refVal = new HashMap<>();
        refVal.put("class", baseClass.getSimpleName());
        refVal.put("method", methodName);
        // Added after class and method, so extraData keys with those names replace them. extraData
        // must not be null.
        refVal.putAll(extraData);
        return INSTANCE.log(new GenericEventData(new Date(), eventType, refVal), false);
    }

    /**
     * Log without location data
     *
     * @param eventType     to log
     * @param baseClassName to log for
     * @param methodName    to log events against, for debug purposes
     * @param logMsg        to log events against, for debug purposes
     */
    public boolean logNoLoc(EventTypes eventType, String baseClassName, String methodName, String logMsg)
    {
        Map<String, String> refVal = new HashMap<>();
        refVal.put("class", baseClassName);
        refVal.put("method", methodName);
        refVal.put("msg", logMsg);
        return INSTANCE.log(new GenericEventData(new Date(), eventType, refVal), false);
    }

    /**
     * Will close the current file and move to a new one
     */
    public void rolloverFile()
    {
        if (getQuinoaContext() == null || getQuinoaContext().getContext() == null)
        {
            Log.e(TAG, "No context available to roll over file.");
            return;
        }

        buildRecorder(quinoaContext).rolloverFile(false);
    }
}
