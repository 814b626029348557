// Stand-in for com.google.android.gms.location.DetectedActivity (play-services-location).
// Activity recognition runs in the Play services app, which these machines lack. This is one
// guess (type and confidence) inside an ActivityRecognitionResult.
package com.google.android.gms.location;

/**
 * One activity type with a confidence from 0 to 100; a plain class in this stub, not parcelable as
 * in Play services, so ActivityRecognitionResult writes the type and confidence itself.
 */
public class DetectedActivity {

    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    /** confidence is 0 to 100. */
    public DetectedActivity(int type, int confidence) {
        if (confidence < 0 || confidence > 100) {
            throw new IllegalArgumentException("confidence must be 0 to 100: " + confidence);
        }
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetectedActivity)) {
            return false;
        }
        DetectedActivity that = (DetectedActivity) o;
        return type == that.type && confidence == that.confidence;
    }

    @Override
    public int hashCode() {
        return 31 * type + confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity [type=" + typeName(type) + ", confidence=" + confidence + "]";
    }

    private static String typeName(int type) {
        switch (type) {
            case IN_VEHICLE: return "IN_VEHICLE";
            case ON_BICYCLE: return "ON_BICYCLE";
            case ON_FOOT: return "ON_FOOT";
            case STILL: return "STILL";
            case UNKNOWN: return "UNKNOWN";
            case TILTING: return "TILTING";
            case WALKING: return "WALKING";
            case RUNNING: return "RUNNING";
            default: return Integer.toString(type);
        }
    }
}
