/*
 * WorkManager worker that, on each run, builds a DeviceChargingDetectorTask over the worker's
 * QuinoaContext and has it broadcast an intent addressed to RestartReceiver, then reports success.
 */
package com.talvato.android.quinoa.lib.visit.charging_detector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Charging detector Worker.
 */
public class DeviceChargingDetectorWorker extends BaseSynchronousWorker {
    public final static String TAG = "DeviceChargingDetectorWorker";

    public DeviceChargingDetectorWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result work(@NonNull WorkerParameters workerParameters) {
        DeviceChargingDetectorTask task = getDeviceChargingDetectorTask(getQuinoaContext());
        task.callRestartBroadcastReceiver();
        // Success is returned unconditionally; an exception thrown while sending the broadcast
        // propagates out of work() rather than becoming a failure result.
        return new ListenableWorker.Result.Success();
    }

    /**
     * Public and non-final, so a subclass can override it to supply a different task; work()
     * always obtains its task through this method.
     */
    @NonNull
    public DeviceChargingDetectorTask getDeviceChargingDetectorTask(QuinoaContext quinoaContext) {
        return new DeviceChargingDetectorTask(quinoaContext);
    }
}
