/*
 * Builds a ready VisitDetector from a QuinoaContext. Each call creates fresh geofence, visit
 * event, user data, test and time collaborators, while the location client handler comes from
 * LocationClientHandlerV3.getInstance() and the service controller from ServiceControllerBuilder.
 * The alarm, location and job services here call it once for each intent they handle.
 */
package com.talvato.android.quinoa.lib.visit;

import com.google.android.gms.location.LocationServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ServiceControllerBuilder;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.geofences.GeofenceCalculator;
import com.talvato.android.quinoa.lib.geofences.GeofenceHelper;
import com.talvato.android.quinoa.lib.geofences.GeofenceManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.placedetermination.visitevent.VisitEventsManager;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV3;
import com.talvato.android.quinoa.lib.testing.TestManager;
import com.talvato.android.quinoa.lib.users.UserDataManager;

/**
 * Builds a VisitDetector with its collaborators. Detectors keep no state of their own, so each
 * caller may build one.
 */
public class VisitDetectorBuilder {

    public static VisitDetector build(QuinoaContext quinoaContext) {
        // The geofencing client comes from Google Play services for this context and logs through
        // the shared GeneralEventLogger. Only the GeofenceManager built below uses this helper.
        GeofenceHelper geofenceHelper = new GeofenceHelper(LocationServices.getGeofencingClient(quinoaContext.getContext()), GeneralEventLogger.INSTANCE);
        // The arguments are positional, so their order must match the VisitDetector constructor.
        return new VisitDetector(quinoaContext,
                LocationClientHandlerV3.getInstance(),
                new GeofenceManager(quinoaContext, geofenceHelper, new GeofenceCalculator()),
                new VisitEventsManager(quinoaContext.getContext()),
                new UserDataManager(quinoaContext),
                new TestManager(quinoaContext),
                ServiceControllerBuilder.build(quinoaContext),
                new TimeHelper());
    }
}
