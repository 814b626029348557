// Stand-in for com.google.android.gms.location.LocationServices (play-services-location).
// The real clients talk to the Play services app, which these machines lack; these entry points
// return the stand-in clients of this package (fixes from Android's LocationManager, geofences
// recorded).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
