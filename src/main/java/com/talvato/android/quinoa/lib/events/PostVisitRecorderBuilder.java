/*
 * Assembles event recorders for a given visit, building each dependency graph from scratch on
 * every call. Both recorder methods share the same chain: the visit's parent correlation id, id
 * and type select a visit-scoped file manager, which writes into an event directory chosen by
 * event type, and the resulting recorder is wrapped so recording runs asynchronously. Regular
 * events are written as JSON and high-frequency events as CSV. For regular events, a
 * data-collection decision made when the recorder is created picks whether the file is plain or
 * marked for later annotation.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.geofences.GeofenceCalculator;
import com.talvato.android.quinoa.lib.geofences.GeofenceHelper;
import com.talvato.android.quinoa.lib.geofences.GeofenceManager;
import com.talvato.android.quinoa.lib.helpers.FileUtil;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.permissions.PermissionChecker;
import com.talvato.android.quinoa.lib.permissions.PermissionUtils;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.LocationForPersonalizedPlaceChecker;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.DataCollectionManager;
import com.talvato.android.quinoa.lib.visit.DataCollectionStatus;
import com.talvato.android.quinoa.lib.visit.EventItemFileManagerVisit;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitEventFileUtils;
import com.talvato.android.quinoa.lib.visit.VisitEventsInfoKeeper;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.Random;

public class PostVisitRecorderBuilder
{
    public QuinoaContext quinoaContext;

    public PostVisitRecorderBuilder(QuinoaContext quinoaContext)
    {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Builds a new geofencing client and place-reading chain on every call; the general event
     * logger singleton is given to the geofence helper.
     */
    private DataCollectionManager getDataCollectionManager()
    {
        GeofencingClient locationClient = LocationServices.getGeofencingClient(quinoaContext.getContext());
        GeofenceHelper geofenceHelper = new GeofenceHelper(locationClient, GeneralEventLogger.INSTANCE);
        GeofenceCalculator geofenceCalculator = new GeofenceCalculator();
        GeofenceManager geofenceManager = new GeofenceManager(quinoaContext, geofenceHelper, geofenceCalculator);
        PersonalizedPlacesManager placeReader = new PersonalizedPlacesManager(quinoaContext, geofenceManager);
        LocationForPersonalizedPlaceChecker placeChecker = new LocationForPersonalizedPlaceChecker();
        // An unseeded Random is passed on, so the collection decision the manager makes may vary
        // between calls with the same visit.
        Random random = new Random();
        return new DataCollectionManager(placeReader, placeChecker, random);
    }

    /**
     * Each call returns a fresh writer with its own services, so recorder and file utilities never
     * share writer state.
     */
    private EventItemWriterJson getEventItemJsonWriter()
    {
        return new EventItemWriterJson(
                new TimeHelper(),
                new EventItemIdGenerator(),
                new DeviceServices(quinoaContext),
                new PermissionChecker(new PermissionUtils(), false),
                new SdkManager(quinoaContext)
        );
    }

    private VisitEventFileUtils getVisitEventFileUtils(EventItemWriterJson eventItemWriter)
    {
        FileUtil fileUtil = new FileUtil();

        return new VisitEventFileUtils(
                fileUtil,
                eventItemWriter
        );
    }

    /**
     * The quinoaContext parameter, not the field, picks the high-frequency directory and info
     * keeper, while the JSON writer given to the file utilities uses the field; callers normally
     * pass the same context.
     */
    public IRecordEventItems createHighFrequencyEventRecorder(QuinoaContext quinoaContext, Visit visit)
    {
        VisitEventFileUtils visitEventFileUtils = getVisitEventFileUtils(getEventItemJsonWriter());

        final EventItemFileDirectory outputDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.HIGH_FREQUENCY));
        final VisitEventsInfoKeeper visitEventsInfoKeeper = new VisitEventsInfoKeeper(quinoaContext, EventItemTypes.HIGH_FREQUENCY, visitEventFileUtils);
        final EventItemFileManagerVisit eventItemFileManager = new EventItemFileManagerVisit(visitEventsInfoKeeper,
                visit.getParentCorrelationId(), visit.getId(), visit.getVisitType());
        // The file type is REGULAR even though it lives in the high-frequency directory; only the
        // directory separates these files from regular ones.
        EventItemFile eventItemFile = new EventItemFile(
                outputDirectory,
                EventItemFileTypes.REGULAR,
                eventItemFileManager,
                EventItemFile.MAX_FILE_SIZE_IN_BYTES, EventItemFile.NUM_CHARACTERS_BEFORE_FLUSH
        );
        // The JSON writer's high-frequency overload throws, so this recorder needs the CSV writer
        // to accept high-frequency data.
        final EventItemRecorder recorder = new EventItemRecorder(
                eventItemFile,
                new EventItemWriterCsv() // High Frequency Event Data is logged to CSV
        );
        return new EventItemRecorderAsync(recorder);
    }

    public IRecordEventItems createRecorder(Visit visit)
    {
        // This JSON writer serves the file utilities only; the recorder below gets a second,
        // separately built writer.
        VisitEventFileUtils visitEventFileUtils = getVisitEventFileUtils(getEventItemJsonWriter());

        final EventItemFileDirectory outputDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR));
        final VisitEventsInfoKeeper visitEventsInfoKeeper = new VisitEventsInfoKeeper(quinoaContext, EventItemTypes.REGULAR, visitEventFileUtils);
        final EventItemFileManagerVisit eventItemFileManager = new EventItemFileManagerVisit(visitEventsInfoKeeper,
                visit.getParentCorrelationId(), visit.getId(), visit.getVisitType());
        DataCollectionManager dataCollectionManager = getDataCollectionManager();
        DataCollectionStatus dataCollectionStatus = dataCollectionManager.shouldCollectData(visit, DataCollectionConfigType.VISIT_SENSOR_DATA);
        // Only SKIP_ON_DEPARTURE yields a plain REGULAR file; every other status, such as
        // collecting on both enter and departure, yields TO_BE_ANNOTATED.
        boolean visitSensorDataCollectionOnEnter = dataCollectionStatus == DataCollectionStatus.SKIP_ON_DEPARTURE;
        EventItemFile eventItemFile = new EventItemFile(
                outputDirectory,
                (visitSensorDataCollectionOnEnter ? EventItemFileTypes.REGULAR : EventItemFileTypes.TO_BE_ANNOTATED),
                eventItemFileManager,
                EventItemFile.MAX_FILE_SIZE_IN_BYTES, EventItemFile.NUM_CHARACTERS_BEFORE_FLUSH
        );
        // Regular visit events go through the JSON writer, which adds visit fields to "details"
        // when the app context is in a visit.
        final EventItemRecorder recorder = new EventItemRecorder(
                eventItemFile,
                getEventItemJsonWriter()
        );
        // Wrapping in the async recorder means recording calls return before the event reaches the
        // file.
        return new EventItemRecorderAsync(recorder);
    }

    public UserDataManager getUserDataManager()
    {
        return new UserDataManager(quinoaContext);
    }
}
