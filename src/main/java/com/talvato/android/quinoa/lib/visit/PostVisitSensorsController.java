/*
 * Runs one visit's sensor collection after arrival and passes its end on to the registered
 * callbacks. start asks DataCollectionManager whether the visit's data is wanted, builds the
 * AppContext for its events, creates both recorders, then starts the sensor pulling manager with
 * this object as the event sink. Events go to whichever recorder is set at that moment and are
 * dropped when none is. finish stops the sensors, closes and clears both recorders, then calls
 * every callback added so far. Callbacks should be added before the pulling can end, since finish
 * reads the list only when it runs.
 */
package com.talvato.android.quinoa.lib.visit;

import android.os.Handler;
import android.os.Looper;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigType;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;
import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.IHaveHighFrequencyEventData;
import com.talvato.android.quinoa.lib.events.IRecordEventItems;
import com.talvato.android.quinoa.lib.events.ISourceEventData;
import com.talvato.android.quinoa.lib.events.PostVisitRecorderBuilder;
import com.talvato.android.quinoa.lib.users.UserDataManager;
import com.talvato.android.quinoa.lib.visit.sensorpulling.SensorPullingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a visit's sensor data after its arrival: regular events go to the visit's JSON
 * recorder, high-frequency events to its CSV recorder. When the pulling ends (this is the pulling
 * controller's finish callback), the sensors stop and the finish callbacks are called.
 */
public class PostVisitSensorsController implements IFinishCallback, IRecordEventData {

    public static final Tracer TRACER = new Tracer(PostVisitSensorsController.class.getSimpleName());

    public final SensorPullingManager sensorPullingManager;
    public final QuinoaContext quinoaContext;
    public final PostVisitRecorderBuilder postVisitRecorderBuilder;
    public final UserDataManager userDataManager;
    public final DataCollectionManager dataCollectionManager;
    /**
     * Plain list with no locking. finish walks a copy, so a callback may add another without a
     * ConcurrentModificationException; a callback added that way is not called in that round.
     */
    public final List<IFinishCallback> finishCallbacks = new ArrayList<>();
    /**
     * Volatile, because the event methods and stop may run on different threads. The event methods
     * read each field once into a local, so a null set by stop between the check and the call
     * cannot be dereferenced.
     */
    public volatile IRecordEventItems recorder;
    public volatile IRecordEventItems highFrequencyRecorder;

    public PostVisitSensorsController(SensorPullingManager sensorPullingManager, QuinoaContext quinoaContext,
                                      PostVisitRecorderBuilder postVisitRecorderBuilder, UserDataManager userDataManager,
                                      DataCollectionManager dataCollectionManager) {
        this.sensorPullingManager = sensorPullingManager;
        this.quinoaContext = quinoaContext;
        this.postVisitRecorderBuilder = postVisitRecorderBuilder;
        this.userDataManager = userDataManager;
        this.dataCollectionManager = dataCollectionManager;
    }

    public void addFinishCallback(IFinishCallback finishCallback) {
        finishCallbacks.add(finishCallback);
    }

    /**
     * With nothing to collect, finishes on the main thread's next turn, so callbacks added right
     * after this call are still called.
     */
    public void start(Visit visit, SensorConfigSettings sensorConfigSettings) {
        // A null settings object or a SKIP status means nothing is collected. SKIP_ON_DEPARTURE
        // and COLLECT both go on to collect here.
        if (sensorConfigSettings == null
                || dataCollectionManager.shouldCollectData(visit, DataCollectionConfigType.VISIT_SENSOR_DATA) == DataCollectionStatus.SKIP) {
            TRACER.trace("No sensor data to collect for visit " + visit.getId());
            new Handler(Looper.getMainLooper()).post(this::finish);
            return;
        }
        // Every event recorded for this visit carries the config id, app id and version, the
        // user's own, third-party and advertising ids, and the visit's correlation ids and id.
        AppContext appContext = new AppContext.Builder(sensorConfigSettings.getConfigId(), quinoaContext.getAppId(),
                quinoaContext.getAppVersion(), userDataManager.getUserId(), ParentEventTypes.VISIT)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .setVisitData(new EventVisitDataPart(visit.getCorrelationId(), visit.getParentCorrelationId(), visit.getId()))
                .build();
        // The recorders are set before the pulling starts, so the first events already find a
        // recorder to write to.
        recorder = postVisitRecorderBuilder.createRecorder(visit);
        highFrequencyRecorder = postVisitRecorderBuilder.createHighFrequencyEventRecorder(quinoaContext, visit);
        // A false return means the pulling did not start. finish is still posted, so the callbacks
        // learn the work is over and the recorders just made are closed.
        if (!sensorPullingManager.start(quinoaContext, appContext, sensorConfigSettings, this)) {
            new Handler(Looper.getMainLooper()).post(this::finish);
        }
    }

    /**
     * Stops the sensors and closes the visit's files; safe to call more than once.
     */
    public void stop() {
        // The sensors stop before the recorders close, so no new events are produced for files
        // about to be closed.
        sensorPullingManager.stop(quinoaContext);
        if (recorder != null) {
            recorder.closeFile();
            // Each recorder is nulled after closing, which makes a second stop skip the files and
            // lets the event methods drop late events.
            recorder = null;
        }
        if (highFrequencyRecorder != null) {
            highFrequencyRecorder.closeFile();
            highFrequencyRecorder = null;
        }
    }

    @Override
    public void finish() {
        stop();
        // Iterates a copy, so callbacks can change the list while they are called.
        for (IFinishCallback finishCallback : new ArrayList<>(finishCallbacks)) {
            finishCallback.finish();
        }
    }

    @Override
    public void onEventOccured(ISourceEventData source, IHaveEventData data) {
        IRecordEventItems current = recorder;
        if (current != null) {
            current.onEventOccured(source, data);
        }
    }

    @Override
    public void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData data) {
        IRecordEventItems current = highFrequencyRecorder;
        if (current != null) {
            current.onEventOccurred(source, data);
        }
    }
}
