package com.talvato.android.quinoa.lib.visit.charging_detector;

import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.RestartReceiver;

/**
 * Task definition for the DeviceChargingDetector
 */
public class DeviceChargingDetectorTask {

    public final QuinoaContext quinoaContext;

    public DeviceChargingDetectorTask(final QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * Sends the intent built for RestartReceiver with nothing added, so it carries no charging
     * state or extras.
     */
    public void callRestartBroadcastReceiver() {
        // Pass a "generic" intent to the restart broadcast receiver
        Intent intent = quinoaContext.createIntent(RestartReceiver.class);
        quinoaContext.sendBroadcast(intent);
    }
}
