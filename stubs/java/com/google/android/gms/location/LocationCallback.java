// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location).
// The fused location provider needs the Play services app, which these machines lack.
// FusedLocationProviderClient calls these on the Looper given with the request: each batch of
// fixes from Android's LocationManager, and changes in whether any location provider is on.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
