// Stand-in for com.google.android.gms.location.ActivityRecognitionClient (play-services-location).
// Activity recognition runs in the Play services app, which these machines lack. This client
// records which PendingIntent asked for updates at which interval and succeeds, answering with
// completed Tasks from the real com.google.android.gms.tasks library; it never detects anything.
// The record is kept per application (weakly keyed by its Context) for the life of the process,
// because the SDK builds a new client for every call.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityRecognitionClient {

    /** Per application: the interval in ms asked for by each PendingIntent. */
    private static final Map<Context, Map<PendingIntent, Long>> REGISTRIES = new WeakHashMap<>();

    private final Map<PendingIntent, Long> requests;

    ActivityRecognitionClient(Context context) {
        Context application = context.getApplicationContext();
        Context key = application != null ? application : context;
        synchronized (REGISTRIES) {
            Map<PendingIntent, Long> registry = REGISTRIES.get(key);
            if (registry == null) {
                registry = new LinkedHashMap<>();
                REGISTRIES.put(key, registry);
            }
            this.requests = registry;
        }
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        if (detectionIntervalMillis < 0) {
            throw new IllegalArgumentException("intervalMillis can't be negative.");
        }
        if (pendingIntent == null) {
            throw new NullPointerException("pendingIntent must not be null");
        }
        synchronized (requests) {
            requests.put(pendingIntent, detectionIntervalMillis);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent pendingIntent) {
        synchronized (requests) {
            requests.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Stand-in only (not in the real API): the PendingIntents asking for updates, with their intervals in ms. */
    public Map<PendingIntent, Long> getActivityUpdateRequests() {
        synchronized (requests) {
            return new LinkedHashMap<>(requests);
        }
    }
}
