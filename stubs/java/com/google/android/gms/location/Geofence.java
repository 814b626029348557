// Stand-in for com.google.android.gms.location.Geofence (play-services-location).
// Geofence monitoring runs in the Play services app, which these machines lack. A Geofence here
// is the circular region the SDK builds with Geofence.Builder; GeofencingClient records it, and
// GeofencingEvent reads it back from an Intent.
package com.google.android.gms.location;

public interface Geofence {

    /**
     * Unlike the public interface, this stub defines no NEVER_EXPIRE constant (-1), so callers
     * cannot name the never-expiring value through it.
     */
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelayMs = -1;
        private long expirationDurationMs = Long.MIN_VALUE;

        public Builder setRequestId(String requestId) {
            if (requestId == null) {
                throw new NullPointerException("Request ID can't be set to null");
            }
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        /** A mix of GEOFENCE_TRANSITION_ENTER, _EXIT and _DWELL. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelayMs = loiteringDelayMs;
            return this;
        }

        /** Milliseconds until the fence is dropped. */
        public Builder setExpirationDuration(long durationMs) {
            this.expirationDurationMs = durationMs;
            return this;
        }

        /**
         * The public Builder also offers setNotificationResponsiveness, which this stub does not
         * have.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transition types not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Region not set.");
            }
            if (latitude < -90.0 || latitude > 90.0) {
                throw new IllegalArgumentException("Invalid latitude: " + latitude);
            }
            if (longitude < -180.0 || longitude > 180.0) {
                throw new IllegalArgumentException("Invalid longitude: " + longitude);
            }
            if (!(radius > 0.0f)) {
                throw new IllegalArgumentException("Invalid radius: " + radius);
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelayMs < 0) {
                throw new IllegalArgumentException("A dwell transition needs a non-negative loitering delay.");
            }
            if (expirationDurationMs == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius,
                    expirationDurationMs, Math.max(loiteringDelayMs, 0));
        }
    }
}
