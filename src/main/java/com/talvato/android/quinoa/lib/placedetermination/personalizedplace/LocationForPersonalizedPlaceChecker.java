package com.talvato.android.quinoa.lib.placedetermination.personalizedplace;

import android.location.Location;

import com.talvato.android.quinoa.lib.geofences.GeofenceManager;

import java.util.List;

/**
 * Tells whether a location lies at a personalized place: within its geofence radius.
 */
public class LocationForPersonalizedPlaceChecker {

    /**
     * @return the first place within GeofenceManager.DEFAULT_RADIUS metres of the location, or null
     */
    public PersonalizedPlace getPersonalizedPlace(Location location, List<PersonalizedPlace> personalizedPlaces) {
        float[] distance = new float[1];
        for (PersonalizedPlace personalizedPlace : personalizedPlaces) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    personalizedPlace.getLatitude(), personalizedPlace.getLongitude(), distance);
            if (distance[0] <= GeofenceManager.DEFAULT_RADIUS) {
                return personalizedPlace;
            }
        }
        return null;
    }
}
