// Stand-in for com.google.android.gms.location.LocationAvailability (play-services-location).
// The fused location provider needs the Play services app, which these machines lack.
// FusedLocationProviderClient builds it from whether any LocationManager provider it listens to
// is enabled, and passes it to LocationCallback.onLocationAvailability.
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + available + "]";
    }
}
