/*
 * Serializes one event into a single JSON object on a caller-supplied StringWriter: the event type
 * first, then device, app, user and timing attributes, then a nested "details" object whose fields
 * the event data writes itself. The source supplies the app context and the data supplies the
 * times and details, so the writer holds only the services it queries. If the app context reports
 * an active visit, the visit data is handed to the event data so it can add visit fields inside
 * "details". Only the regular-event overload is usable; the high-frequency overload always throws.
 */
package com.talvato.android.quinoa.lib.events;

import android.os.Build;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;

import java.io.IOException;
import java.io.StringWriter;

public class EventItemWriterJson implements IWriteEventItems
{
    /**
     * Held only for reading the clock when the object is written ("write_time" and
     * "seconds_from_gmt"), not for event timestamps.
     */
    public TimeHelper timeHelper;
    public EventItemIdGenerator eventItemIdGenerator;
    public DeviceServices deviceServices;
    public PermissionChecker permissionChecker;
    public SdkManager sdkManager;

    public EventItemWriterJson(TimeHelper timeHelper, EventItemIdGenerator eventItemIdGenerator,
                               DeviceServices deviceServices, PermissionChecker permissionChecker,
                               SdkManager sdkManager)
    {
        this.timeHelper = timeHelper;
        this.eventItemIdGenerator = eventItemIdGenerator;
        this.deviceServices = deviceServices;
        this.permissionChecker = permissionChecker;
        this.sdkManager = sdkManager;
    }

    @Override
    public void write(StringWriter writer, ISourceEventData source, IHaveEventData data)
    {
        try
        {
            JsonWriter jsonWriter = new JsonWriter(writer);

            // The object is opened and closed here, and writeCommonAttributes only adds names
            // inside it, so a helper that opened its own object would produce invalid JSON.
            jsonWriter.beginObject();
            jsonWriter.name("event_type").value(data.getEventType().getValue());

            writeCommonAttributes(jsonWriter, source, data);

            jsonWriter.endObject();
        }
        catch (IOException ex)
        {
            // Gson's writer reports failures as IOException; rethrowing it unchecked keeps the
            // interface method free of checked exceptions while still aborting the write.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void write(StringWriter writer, ISourceEventData source, IHaveHighFrequencyEventData data)
    {
        // Any caller passing high-frequency data to this writer fails, so recorders for such data
        // must be given a different writer.
        throw new UnsupportedOperationException("Invalid operation");
    }

    private void writeCommonAttributes(final JsonWriter jsonWriter, ISourceEventData source, IHaveEventData data) throws IOException {
        // Concatenating with an empty string turns the services version into a JSON string rather
        // than a number.
        jsonWriter.name("gps_version").value("" + deviceServices.getGooglePlayServicesVersion());
        jsonWriter.name("event_id").value(eventItemIdGenerator.generate());
        // capture_time and event_time come from the event data, whereas write_time below is read
        // from the clock at serialization, so the three can differ.
        jsonWriter.name("capture_time").value(data.getCaptureTime().getTime());
        jsonWriter.name("event_time").value(data.getEventTime().getTime());
        // Each of these lines calls source.getAppContext() again; a source that builds a new
        // context per call (as GeneralEventItemSource does) rebuilds it for every field.
        jsonWriter.name("config_id").value(source.getAppContext().getConfigId());
        jsonWriter.name("user_id").value(source.getAppContext().getUserId());
        jsonWriter.name("parent_event_type").value(source.getAppContext().getParentEventTypes().getId());
        jsonWriter.name("third_party_user_id").value(source.getAppContext().getThirdPartyUserId());
        jsonWriter.name("ad_user_id").value(source.getAppContext().getAdUserIdIfLimitAdTrackingDisabled());
        jsonWriter.name("app_id").value(source.getAppContext().getAppId());
        jsonWriter.name("write_time").value(timeHelper.getCurrentTimeInMills());
        jsonWriter.name("seconds_from_gmt").value(timeHelper.getGmtOffsetInSeconds());
        jsonWriter.name("app_version").value(source.getAppContext().getAppVersion());
        jsonWriter.name("sdk_version").value(source.getAppContext().getSdkVersion());
        jsonWriter.name("target_sdk_version").value(deviceServices.getTargetSdkVersion());
        jsonWriter.name("platform_version").value(Build.VERSION.SDK_INT);
        jsonWriter.name("standby_bucket").value(deviceServices.determineAppStandbyBucket());
        jsonWriter.name("location_permission").value(deviceServices.getLocationPermission(permissionChecker));
        jsonWriter.name("activity_permission").value(deviceServices.getActivityRecognitionPermission(permissionChecker));
        jsonWriter.name("remotely_enabled_features").value(sdkManager.getRemotelyEnabledFeatures());

        // "details" must be the last name written, because the event data writes straight into
        // this nested object and it is closed right after.
        jsonWriter.name("details");
        jsonWriter.beginObject();

        // The context is fetched once here so the visit check and the visit data it passes on come
        // from the same AppContext instance.
        final AppContext appContext = source.getAppContext();
        if (appContext.isInVisit())
        {
            data.writeDetails(jsonWriter, appContext.getVisitData());
        }
        else
        {
            data.writeDetails(jsonWriter);
        }

        jsonWriter.endObject();
    }
}
