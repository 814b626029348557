// Stand-in for com.google.android.gms.location.LocationResult (play-services-location).
// The fused location provider needs the Play services app, which these machines lack. This is
// the batch of fixes FusedLocationProviderClient hands on from Android's LocationManager, to a
// LocationCallback or, inside an Intent extra, to a PendingIntent.
//
// Intent form (written by FusedLocationProviderClient, read by hasResult/extractResult):
//   EXTRA_LOCATION_RESULT  ("com.google.android.gms.location.EXTRA_LOCATION_RESULT"): the result,
//                          as bytes from SafeParcelableSerializer.serializeToBytes (a LocationResult
//                          object put there directly is read too);
//   EXTRA_LEGACY_LOCATION  ("com.google.android.location.LOCATION"): the last fix as a Location, the
//                          key the SDK's mock path and older callers read. An intent holding only
//                          this key yields a one-fix result.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult extends AbstractSafeParcelable {

    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
    static final String EXTRA_LEGACY_LOCATION = "com.google.android.location.LOCATION";

    public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel source) {
            return new LocationResult(source.createTypedArrayList(Location.CREATOR));
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    /** Wraps fixes, oldest first. A null list gives an empty result. */
    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : locations);
    }

    /** The newest fix, or null if the result holds none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object value = extras.get(EXTRA_LOCATION_RESULT);
        if (value instanceof byte[]) {
            return SafeParcelableSerializer.deserializeFromBytes((byte[]) value, CREATOR);
        }
        if (value instanceof LocationResult) {
            return (LocationResult) value;
        }
        Object legacy = extras.get(EXTRA_LEGACY_LOCATION);
        if (legacy instanceof Location) {
            return create(Collections.singletonList((Location) legacy));
        }
        return null;
    }

    /** Writes this result into a fill-in intent in both forms extractResult reads. */
    void writeTo(Intent intent) {
        intent.putExtra(EXTRA_LOCATION_RESULT, SafeParcelableSerializer.serializeToBytes(this));
        Location last = getLastLocation();
        if (last != null) {
            intent.putExtra(EXTRA_LEGACY_LOCATION, last);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(locations);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocationResult && locations.equals(((LocationResult) o).locations);
    }

    @Override
    public int hashCode() {
        return locations.hashCode();
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }
}
