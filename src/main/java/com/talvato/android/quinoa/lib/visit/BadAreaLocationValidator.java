package com.talvato.android.quinoa.lib.visit;

import android.location.Location;

/**
 * Accepts locations inside the area the SDK collects in (the United States: the contiguous
 * states, Alaska and Hawaii) and flags the rest.
 */
public class BadAreaLocationValidator {

    private static final double[][] AREAS = {
            // south, west, north, east
            {24.4, -125.0, 49.4, -66.9},
            {51.2, -179.2, 71.4, -129.9},
            {18.9, -160.3, 22.3, -154.8}
    };

    public <T> VisitLocationStatus validate(Location location, T previous) {
        for (double[] area : AREAS) {
            if (location.getLatitude() >= area[0] && location.getLatitude() <= area[2]
                    && location.getLongitude() >= area[1] && location.getLongitude() <= area[3]) {
                return VisitLocationStatus.LOCATION_OK;
            }
        }
        return VisitLocationStatus.LOCATION_IN_BAD_AREA;
    }
}
