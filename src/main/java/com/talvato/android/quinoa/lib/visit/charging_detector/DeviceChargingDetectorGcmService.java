package com.talvato.android.quinoa.lib.visit.charging_detector;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.QuinoaContext;

public class DeviceChargingDetectorGcmService extends BaseGcmTaskService {

    public static final String TAG = DeviceChargingDetectorGcmService.class.getSimpleName();

    @Override
    public void initializeTask(QuinoaContext context) {
        // unused
    }

    @Override
    public void destroyTask() {
        // unused
    }

    @Override
    public int runTask(TaskParams taskParams) {
        QuinoaContext context = getQuinoaContext();
        DeviceChargingDetectorTask deviceChargingDetectorTask = getDeviceChargingDetectorTask(context);
        deviceChargingDetectorTask.callRestartBroadcastReceiver();
        // The scheduler counts every run as done and never retries it, whatever the restart did.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Create a new instance of {@link DeviceChargingDetectorTask}
     */
    DeviceChargingDetectorTask getDeviceChargingDetectorTask(QuinoaContext context) {
        // A fresh task is built on every run, so no state carries over between runs.
        return new DeviceChargingDetectorTask(context);
    }
}
