// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location).
// The real client asks the Play services app for fused fixes; these machines lack it. This one
// hands on fixes from Android's own LocationManager:
//  - priority HIGH_ACCURACY or BALANCED listens to the "gps" and "network" providers, LOW_POWER to
//    "network", NO_POWER to "passive" (falling back to "passive" when none of those exist);
//  - LocationManager is asked for updates every getInterval() ms; fixes closer together than
//    getFastestInterval() are dropped; each fix goes on as a one-fix LocationResult (no batching
//    by max wait time); updates stop by themselves after getExpirationDuration();
//  - a LocationCallback gets results (and availability changes) on the given Looper; a
//    PendingIntent is sent on the main Looper with a fill-in Intent holding the result (keys in
//    LocationResult), so LocationResult.hasResult/extractResult read it back.
// Registrations live for the process, per application (weakly keyed by its Context), because the
// SDK builds a new client for every start and stop call; they are keyed by the caller's
// LocationCallback or PendingIntent, so a removal with an equal PendingIntent matches.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {

    private static final Map<Context, Map<Object, Registration>> REGISTRIES = new WeakHashMap<>();

    private final Context context;
    private final Map<Object, Registration> registrations;

    FusedLocationProviderClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        synchronized (REGISTRIES) {
            Map<Object, Registration> registry = REGISTRIES.get(this.context);
            if (registry == null) {
                registry = new HashMap<>();
                REGISTRIES.put(this.context, registry);
            }
            this.registrations = registry;
        }
    }

    /** The newest last-known fix of any provider, or null when none has one. */
    public Task<Location> getLastLocation() {
        try {
            LocationManager manager = locationManager();
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || isNewer(fix, newest))) {
                    newest = fix;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("No Looper given and the calling thread has none");
            }
        }
        return register(callback, request, looper, new Sink() {
            @Override
            public boolean deliver(LocationResult result) {
                callback.onLocationResult(result);
                return true;
            }

            @Override
            public void availabilityChanged(boolean available) {
                callback.onLocationAvailability(new LocationAvailability(available));
            }
        });
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            throw new NullPointerException("pendingIntent must not be null");
        }
        return register(pendingIntent, request, Looper.getMainLooper(), new Sink() {
            @Override
            public boolean deliver(LocationResult result) {
                Intent fillIn = new Intent();
                result.writeTo(fillIn);
                try {
                    pendingIntent.send(context, 0, fillIn);
                    return true;
                } catch (PendingIntent.CanceledException e) {
                    // The receiver is gone; stop listening for it.
                    return false;
                }
            }

            @Override
            public void availabilityChanged(boolean available) {
            }
        });
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(registrations, callback, null);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        unregister(registrations, pendingIntent, null);
        return Tasks.forResult(null);
    }

    private Task<Void> register(Object key, LocationRequest request, Looper looper, Sink sink) {
        if (request == null) {
            throw new NullPointerException("request must not be null");
        }
        LocationManager manager = locationManager();
        List<String> providers = providersFor(manager, request.getPriority());
        if (providers.isEmpty()) {
            return Tasks.forException(new IllegalStateException("This device has no location provider"));
        }
        Registration registration = new Registration(registrations, key, manager, providers, request, new Handler(looper), sink);
        Registration previous;
        synchronized (registrations) {
            previous = registrations.put(key, registration);
        }
        // A second request under the same callback or PendingIntent replaces the first.
        if (previous != null) {
            previous.stop();
        }
        try {
            registration.start(looper);
        } catch (SecurityException | IllegalArgumentException e) {
            unregister(registrations, key, registration);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** Removes the registration under key; with expected given, only if it is still that one. */
    private static void unregister(Map<Object, Registration> registrations, Object key, Registration expected) {
        Registration removed = null;
        synchronized (registrations) {
            Registration current = registrations.get(key);
            if (current != null && (expected == null || current == expected)) {
                removed = registrations.remove(key);
            }
        }
        if (removed != null) {
            removed.stop();
        } else if (expected != null) {
            expected.stop();
        }
    }

    private static List<String> providersFor(LocationManager manager, int priority) {
        List<String> wanted;
        switch (priority) {
            case LocationRequest.PRIORITY_NO_POWER:
                wanted = Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
                break;
            case LocationRequest.PRIORITY_LOW_POWER:
                wanted = Collections.singletonList(LocationManager.NETWORK_PROVIDER);
                break;
            default:
                wanted = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
                break;
        }
        List<String> present = manager.getAllProviders();
        List<String> chosen = new ArrayList<>();
        for (String provider : wanted) {
            if (present.contains(provider)) {
                chosen.add(provider);
            }
        }
        if (chosen.isEmpty() && present.contains(LocationManager.PASSIVE_PROVIDER)) {
            chosen.add(LocationManager.PASSIVE_PROVIDER);
        }
        return chosen;
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getElapsedRealtimeNanos() != b.getElapsedRealtimeNanos()) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.getTime() > b.getTime();
    }

    private LocationManager locationManager() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("No LocationManager on this device");
        }
        return manager;
    }

    private interface Sink {
        /** Returns false when the receiver is gone and the registration should end. */
        boolean deliver(LocationResult result);

        void availabilityChanged(boolean available);
    }

    private static final class Registration implements LocationListener {
        private final Map<Object, Registration> owner;
        private final Object key;
        private final LocationManager manager;
        private final List<String> providers;
        private final LocationRequest request;
        private final Handler handler;
        private final Sink sink;
        private final Runnable expiry = new Runnable() {
            @Override
            public void run() {
                unregister(owner, key, Registration.this);
            }
        };
        private long lastDeliveryElapsedMs = -1L;
        private boolean available;

        Registration(Map<Object, Registration> owner, Object key, LocationManager manager, List<String> providers,
                     LocationRequest request, Handler handler, Sink sink) {
            this.owner = owner;
            this.key = key;
            this.manager = manager;
            this.providers = providers;
            this.request = request;
            this.handler = handler;
            this.sink = sink;
        }

        void start(Looper looper) {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, this, looper);
            }
            if (request.getExpirationDuration() != Long.MAX_VALUE) {
                handler.postDelayed(expiry, request.getExpirationDuration());
            }
            available = anyProviderEnabled();
            if (!available) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sink.availabilityChanged(false);
                    }
                });
            }
        }

        void stop() {
            handler.removeCallbacks(expiry);
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (lastDeliveryElapsedMs >= 0 && now - lastDeliveryElapsedMs < request.getFastestInterval()) {
                return;
            }
            lastDeliveryElapsedMs = now;
            if (!sink.deliver(LocationResult.create(Collections.singletonList(location)))) {
                unregister(owner, key, this);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            availabilityMayHaveChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            availabilityMayHaveChanged();
        }

        private void availabilityMayHaveChanged() {
            boolean now = anyProviderEnabled();
            if (now != available) {
                available = now;
                sink.availabilityChanged(now);
            }
        }

        private boolean anyProviderEnabled() {
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            }
            return false;
        }
    }
}
