/*
 * A WorkManager job that builds a heartbeat event from the SDK context, hands it to the general
 * event logger, and then reports success.
 */
package com.talvato.android.quinoa.lib.heartbeat;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.components.heartbeat.HeartbeatEventDataBuilder;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;

/**
 * Records a HEARTBEAT event with the device's current state.
 */
public class HeartbeatWorker extends BaseSynchronousWorker {

    public static final String TAG = HeartbeatWorker.class.getSimpleName();

    public HeartbeatWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result work(WorkerParameters workerParameters) {
        // Success is returned unconditionally once log returns, so WorkManager never retries a
        // heartbeat.
        GeneralEventLogger.INSTANCE.log(new HeartbeatEventDataBuilder().build(getQuinoaContext()), false);
        return Result.success();
    }
}
