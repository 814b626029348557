package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.geofences.GeofenceCalculator;
import com.talvato.android.quinoa.lib.geofences.GeofenceHelper;
import com.talvato.android.quinoa.lib.geofences.GeofenceManager;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

/**
 * Brings location detection back after a reboot, an app update or while charging (any intent):
 * registers the Home and Work geofences again and restarts the visit detector, if the SDK may run.
 */
public class RestartReceiver extends BaseReceiver {

    public RestartReceiver() {
        super(RestartReceiver.class.getSimpleName());
    }

    @Override
    public void receive(Context context, Intent intent) {
        QuinoaContext quinoaContext = getQuinoaContext();
        if (!ServiceControllerBuilder.build(quinoaContext).serviceIsAvailableForRunning()) {
            tracer.trace("Not restarting, the SDK may not run");
            return;
        }
        tracer.trace("Restart after " + intent.getAction());
        GeofenceHelper geofenceHelper = new GeofenceHelper(LocationServices.getGeofencingClient(quinoaContext.getContext()), GeneralEventLogger.INSTANCE);
        new GeofenceManager(quinoaContext, geofenceHelper, new GeofenceCalculator()).restoreHomeWorkGeofencesAfterRestart();
        VisitDetectorBuilder.build(quinoaContext).restart();
    }
}
