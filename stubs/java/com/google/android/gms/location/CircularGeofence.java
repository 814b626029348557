// Part of the stand-in for com.google.android.gms.location.Geofence (play-services-location),
// whose geofence monitoring runs in the Play services app, which these machines lack. This is
// the Geofence that Geofence.Builder builds; it is parcelable, so GeofencingEvent can read it
// back from an Intent (as SafeParcelableSerializer bytes).
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** The Geofence that Geofence.Builder builds; parcelable so it can travel in an Intent. */
final class CircularGeofence extends AbstractSafeParcelable implements Geofence {

    public static final Parcelable.Creator<CircularGeofence> CREATOR = new Parcelable.Creator<CircularGeofence>() {
        @Override
        public CircularGeofence createFromParcel(Parcel source) {
            return new CircularGeofence(source.readString(), source.readInt(), source.readDouble(),
                    source.readDouble(), source.readFloat(), source.readLong(), source.readInt());
        }

        @Override
        public CircularGeofence[] newArray(int size) {
            return new CircularGeofence[size];
        }
    };

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDurationMs;
    private final int loiteringDelayMs;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                     long expirationDurationMs, int loiteringDelayMs) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDurationMs = expirationDurationMs;
        this.loiteringDelayMs = loiteringDelayMs;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeInt(transitionTypes);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeLong(expirationDurationMs);
        dest.writeInt(loiteringDelayMs);
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " at " + latitude + "," + longitude + " r=" + radius
                + "m transitions=" + transitionTypes + " loiter=" + loiteringDelayMs
                + "ms expires=" + expirationDurationMs + "]";
    }
}
