package com.talvato.android.quinoa.lib.geofences;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Class Geofence Calculator.
 */
@SuppressWarnings("SameParameterValue")
public final class GeofenceCalculator {
    // conversion degrees to meters for longitude
    private double convertLongitudeDegreesToMeters(double latitude) {
        return 111132.95000282042 * cos(latitude);
    }
    // conversion degrees to meters for latitude
    private double convertLatitudeDegreesToMeters(double latitude) {
        return 111319.892 - 559.822 * cos(2 * latitude) + 1.175 * cos(4 * latitude);
    }
    // checks if the position is within some area
    public boolean isWithinGeofenceArea(GeofenceData storedGeofence, GeofenceData newGeofence) {
        // between coordinates average
        double dstLat = Math.toRadians((storedGeofence.getCoordinates().latitude + newGeofence.getCoordinates().latitude)/2);

        // coordinates conversion
        double convLong = convertLongitudeDegreesToMeters(dstLat);
        // Both scale factors are taken at the average latitude of the two positions, so one
        // conversion covers the whole span between them.
        double convLat = convertLatitudeDegreesToMeters(dstLat);

        // difference between two positions on a map
        double latDiff  = abs(storedGeofence.getCoordinates().latitude - newGeofence.getCoordinates().latitude);
        // These differences feed a flat Pythagorean distance. The areas count as overlapping only
        // when that distance is strictly below the radius sum. For example, radii 100 and 50 give
        // 150, and a distance of exactly 150 counts as outside.
        double longDiff = abs(storedGeofence.getCoordinates().longitude - newGeofence.getCoordinates().longitude);

        // distance between two positions on a map
        double distance = sqrt(pow(convLat*latDiff, 2) + pow(convLong*longDiff, 2));

        // sum of radius
        double sumRadius = storedGeofence.getRadius() + newGeofence.getRadius();

        // test conditions
        return !(distance == sumRadius || distance > sumRadius);
    }
}
