package com.talvato.android.quinoa.lib.geofences;

import com.google.android.gms.maps.model.LatLng;

/**
 * Class for the Geofence's data.
 */
public class GeofenceData {
    /**
     * All fields are final and all three feed equals and hashCode, so the references they compare
     * are fixed after construction.
     */
    public final LatLng coordinates;
    public final int radius;
    public final String id;

    /**
     * Constructor that creates an instance of the Geofence's data.
     *
     * @param id Geofence's id.
     * @param coordinates Geofence's coordinates.
     * @param radius Geofence's radius.
     */
    public GeofenceData(String id, LatLng coordinates, int radius) {
        // No validation happens here. A null id, null coordinates or a radius of zero or less are
        // accepted and only rejected when addGeofence runs.
        this.coordinates = coordinates;
        this.radius = radius;
        this.id = id;
    }

    /**
     * Getter for coordinates.
     *
     * @return the Geofence's coordinates.
     */
    public LatLng getCoordinates() {
        return coordinates;
    }

    /**
     * Getter for the id.
     *
     * @return the Geofence's id.
     */
    public String getId() {
        return id;
    }

    /**
     * Getter for the radius.
     *
     * @return the Geofence's radius.
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Method to override the {@link Object#toString()} method.
     *
     * @return the instance's information.
     */
    @Override
    public String toString() {
        // Requires non-null coordinates, unlike equals and hashCode, which accept null.
        return "GeofenceData{" +
                "id=" + id +
                ", latitude=" + coordinates.latitude +
                ", longitude=" + coordinates.longitude +
                ", radius=" + radius +
                '}';
    }

    /**
     * Method to override the {@link Object#equals(Object obj)} method.
     *
     * @param obj to be compared.
     * @return boolean that compares two objects of the same type.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof GeofenceData)) { return false; }
        GeofenceData that = (GeofenceData) obj;
        // Two null ids count as equal; coordinates are handled the same way below.
        if (id != null ? !id.equals(that.id) : that.id != null) { return false; }
        if (coordinates != null ? !coordinates.equals(that.coordinates) : that.coordinates != null) { return false; }
        return radius == that.radius;
    }

    /**
     * Method to override the {@link Object#hashCode()} method.
     *
     * @return the instance's hashcode.
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances hash equally; a null field
        // contributes 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + radius;
        return result;
    }

}
