/*
 * Decides, for one visit event file, whether it may be annotated yet, and builds the annotation.
 * The file's parent correlation id leads to the stored visit event, and that visit's departure
 * time or the file's age settles the choice. The values go into a string map that is handed, as a
 * VISIT_ANNOTATION event, to VisitEventsInfoKeeper, which writes it into the file. build wires the
 * JSON writer, the keeper and the visit lookup from a QuinoaContext and reads the wait limit from
 * config, while the constructor takes every collaborator directly. No field changes after
 * construction.
 */
package com.talvato.android.quinoa.lib.visitannotator;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.events.GenericEventItemSource;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEvent;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.VisitEventFileUtils;
import com.talvato.android.quinoa.lib.visit.VisitEventsInfoKeeper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Annotates a visit's event file once the visit has departed: a VISIT_ANNOTATION event with the
 * visit's arrival, departure and duration and the user's demographic data is appended, and the
 * file is compressed for upload. A visit that has not departed within the VISIT_ANNOTATION
 * "maxWaitForDepartureMs" (default 1 day) of the file's last write is annotated without a
 * departure.
 */
public class VisitAnnotatorManager {

    public static final Tracer TRACER = new Tracer(VisitAnnotatorManager.class.getSimpleName());
    /**
     * Fallback used only when the config has no VISIT_ANNOTATION "maxWaitForDepartureMs" value:
     * one day, 86,400,000 ms.
     */
    public static final long DEFAULT_MAX_WAIT_FOR_DEPARTURE_MS = TimeConstants.DAY.numMs(1);

    public final GenericEventItemSource eventItemSource;
    public final UserDataManager userDataManager;
    public final VisitEventsInfoKeeper visitEventsInfoKeeper;
    public final VisitEventsManager visitEventsManager;
    public final TimeHelper timeHelper;
    /**
     * Limit in milliseconds on how long a file whose visit has not departed is held back, measured
     * from the file's last modification time.
     */
    public final long maxWaitForDepartureMs;

    public VisitAnnotatorManager(GenericEventItemSource eventItemSource, UserDataManager userDataManager,
                                 VisitEventsInfoKeeper visitEventsInfoKeeper, VisitEventsManager visitEventsManager,
                                 TimeHelper timeHelper, long maxWaitForDepartureMs) {
        this.eventItemSource = eventItemSource;
        this.userDataManager = userDataManager;
        this.visitEventsInfoKeeper = visitEventsInfoKeeper;
        this.visitEventsManager = visitEventsManager;
        this.timeHelper = timeHelper;
        this.maxWaitForDepartureMs = maxWaitForDepartureMs;
    }

    /**
     * The JSON event writer made here reaches the keeper through VisitEventFileUtils, so it is the
     * writer that puts the annotation event into the file. The two TimeHelper instances are
     * separate objects.
     */
    public static VisitAnnotatorManager build(QuinoaContext quinoaContext, GenericEventItemSource eventItemSource, UserDataManager userDataManager) {
        EventItemWriterJson eventItemWriter = new EventItemWriterJson(new TimeHelper(), new EventItemIdGenerator(),
                new DeviceServices(quinoaContext), new PermissionChecker(new PermissionUtils(), false), new SdkManager(quinoaContext));
        VisitEventsInfoKeeper visitEventsInfoKeeper = new VisitEventsInfoKeeper(quinoaContext, EventItemTypes.REGULAR,
                new VisitEventFileUtils(new FileUtil(), eventItemWriter));
        // The config default is boxed as a Long and unboxed again. Until a config with this key is
        // loaded, the limit is therefore the one-day default.
        long maxWaitForDepartureMs = ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.VISIT_ANNOTATION,
                "maxWaitForDepartureMs", Long.valueOf(DEFAULT_MAX_WAIT_FOR_DEPARTURE_MS)).longValue();
        return new VisitAnnotatorManager(eventItemSource, userDataManager, visitEventsInfoKeeper,
                new VisitEventsManager(quinoaContext.getContext()), new TimeHelper(), maxWaitForDepartureMs);
    }

    /**
     * @return whether the file was annotated; false while its visit has yet to depart
     */
    public boolean annotate(File file) throws IOException {
        // A file with no parent correlation id skips the visit lookup, so it can only be annotated
        // once it has aged past the wait limit.
        String parentCorrelationId = visitEventsInfoKeeper.getParentCorrelationId(file);
        VisitEvent visitEvent = parentCorrelationId == null ? null : visitEventsManager.getVisitEventByCorrelationId(parentCorrelationId);
        // A departure time above zero counts as departed. A zero or negative time, or a visit that
        // is not found, means the visit is treated as ongoing.
        boolean departed = visitEvent != null && visitEvent.getDepartureTime() > 0;
        // Example with the default limit: an ongoing visit whose file was last written 10 h ago
        // has an age of 36,000,000 ms, which is below 86,400,000, so false is returned and the
        // file waits for a later run. At 25 h the test fails and the file is annotated without a
        // departure. File.lastModified gives 0 for a missing file, so such a file counts as old.
        if (!departed && timeHelper.getCurrentTimeInMills() - file.lastModified() < maxWaitForDepartureMs) {
            return false;
        }

        // Every value is a string. parent_correlation_id is put even when it is null, which
        // HashMap accepts.
        Map<String, String> values = new HashMap<>();
        values.put("parent_correlation_id", parentCorrelationId);
        // Without a matching visit, the event carries only the correlation id and the demographic
        // data.
        if (visitEvent != null) {
            values.put("visit_id", Long.toString(visitEvent.getVisitId()));
            values.put("arrival_time", Long.toString(visitEvent.getArrivalTime()));
        }
        if (departed) {
            values.put("departure_time", Long.toString(visitEvent.getDepartureTime()));
            // Example: arrival 1,000,000 and departure 4,600,000 give a duration_ms of "3600000",
            // one hour.
            values.put("duration_ms", Long.toString(visitEvent.getDepartureTime() - visitEvent.getArrivalTime()));
        }
        // The demographic data goes in as a JSON string inside the string map, not as nested
        // fields.
        values.put("demographic_data", GlobalGson.INSTANCE.toJson(userDataManager.getDemographicData()));
        // The event is stamped with the current time, not a visit time. An IOException from the
        // keeper reaches the caller before the trace and the true return.
        visitEventsInfoKeeper.annotate(file, eventItemSource, new GenericEventData(new Date(), EventTypes.VISIT_ANNOTATION, values));
        TRACER.trace("Annotated " + file.getName());
        return true;
    }
}
