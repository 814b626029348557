// Stand-in for com.google.android.gms.location.ActivityRecognitionResult (play-services-location).
// Activity recognition runs in the Play services app, which these machines lack, so results only
// come from whoever fires the PendingIntent given to ActivityRecognitionClient (e.g. a test).
// Intent form, the key the SDK's ActivityEventProducer names:
//   "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT": the result as bytes from
//   SafeParcelableSerializer.serializeToBytes (what the SDK's byte path deserialises with
//   SafeParcelableSerializer.deserializeFromBytes(bytes, CREATOR)), or the result object itself
//   (intent.putExtra(key, result), it being Parcelable). hasResult/extractResult read both.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the ranked activity guesses and two timestamps of one detection, carried in an Intent
 * either as the object itself or as bytes that CREATOR reads back in the order writeToParcel
 * writes them.
 */
public class ActivityRecognitionResult extends AbstractSafeParcelable {

    static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR = new Parcelable.Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel source) {
            int count = source.readInt();
            List<DetectedActivity> activities = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int type = source.readInt();
                activities.add(new DetectedActivity(type, source.readInt()));
            }
            long time = source.readLong();
            return new ActivityRecognitionResult(activities, time, source.readLong());
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };

    private final List<DetectedActivity> probableActivities;
    private final long timeMillis;
    private final long elapsedRealtimeMillis;

    /** activities: most probable first; time: wall clock ms; elapsedRealtimeMillis: since boot. */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long timeMillis, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        if (timeMillis <= 0 || elapsedRealtimeMillis <= 0) {
            throw new IllegalArgumentException("Must set times");
        }
        this.probableActivities = Collections.unmodifiableList(new ArrayList<>(probableActivities));
        this.timeMillis = timeMillis;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object value = extras.get(EXTRA_ACTIVITY_RESULT);
        if (value instanceof byte[]) {
            return SafeParcelableSerializer.deserializeFromBytes((byte[]) value, CREATOR);
        }
        if (value instanceof ActivityRecognitionResult) {
            return (ActivityRecognitionResult) value;
        }
        return null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public long getTime() {
        return timeMillis;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields go out as bare ints and longs with no SafeParcel header or field ids, unlike
        // the Play services class, which writes through SafeParcelWriter, so the bytes differ.
        dest.writeInt(probableActivities.size());
        for (DetectedActivity activity : probableActivities) {
            dest.writeInt(activity.getType());
            dest.writeInt(activity.getConfidence());
        }
        dest.writeLong(timeMillis);
        dest.writeLong(elapsedRealtimeMillis);
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities
                + ", timeMillis=" + timeMillis + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }
}
