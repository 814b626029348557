/*
 * Compares the location permission now with the state stored by the previous run, so a restart
 * happens only when permission goes from refused to granted. Each run reads the config, asks
 * PermissionChecker, stores the new state, and then either logs a denial or may restart the visit
 * detector.
 */
package com.talvato.android.quinoa.lib.permissions;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.events.GeneralEventLogger;
import com.talvato.android.quinoa.lib.playservices.location.LocationClientHandlerV3;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

/**
 * Checks the location permission the SDK needs: background location, or foreground location alone
 * when the config enables while-in-use. A missing permission is logged; once it is granted again,
 * the visit detector is restarted, since its location requests were refused meanwhile.
 */
public class LocationPermissionCheckerWorker extends BaseSynchronousWorker {

    public static final String TAG = LocationPermissionCheckerWorker.class.getSimpleName();
    public static final String STORE = "LocationPermissionChecker";
    /**
     * Holds the result of the previous run. It is read before being overwritten.
     */
    public static final String LOCATION_PERMISSION_GRANTED_KEY = "location_permission_granted";

    public LocationPermissionCheckerWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result work(WorkerParameters workerParameters) {
        QuinoaContext quinoaContext = getQuinoaContext();
        // The config decides whether PermissionChecker accepts foreground location alone.
        boolean whileInUseEnabled = new SdkManager(quinoaContext).getLocationPermissionCheckerConfig().getSettings().isWhileInUseEnabled();
        boolean granted = new PermissionChecker(new PermissionUtils(), whileInUseEnabled).isBackgroundLocationGranted(quinoaContext.getContext());
        SharedPreferences preferences = quinoaContext.getMultiProcessSharedPreferences(STORE);
        // The default is true, so the first run never restarts the detector, even when permission
        // is granted.
        boolean wasGranted = preferences.getBoolean(LOCATION_PERMISSION_GRANTED_KEY, true);
        // The old value is already in wasGranted, so it must be read before this write. apply
        // stores the new value asynchronously.
        preferences.edit().putBoolean(LOCATION_PERMISSION_GRANTED_KEY, granted).apply();
        if (!granted) {
            // A denial is logged on every run while the permission is refused, not only on the
            // first.
            LocationClientHandlerV3.logLocationDeniedEvent(GeneralEventLogger.INSTANCE, "location_permission_checker");
        } else if (!wasGranted) {
            tracer.trace("Location permission granted again, restarting the visit detector");
            VisitDetectorBuilder.build(quinoaContext).restart();
        }
        // Success is returned in every case, so WorkManager never retries this check.
        return Result.success();
    }
}
