/*
 * Checks location and activity recognition permissions through PermissionUtils, choosing the
 * permission string by API level.
 */
package com.talvato.android.quinoa.lib.permissions;

import android.Manifest;
import android.content.Context;
import android.os.Build;

/**
 * Answers which of the SDK's runtime permissions the app holds.
 */
public class PermissionChecker {

    public final PermissionUtils permissionUtils;
    /** When set, background location counts as granted along with foreground location. */
    public final boolean foregroundLocationIsEnough;

    public PermissionChecker(PermissionUtils permissionUtils, boolean foregroundLocationIsEnough) {
        this.permissionUtils = permissionUtils;
        this.foregroundLocationIsEnough = foregroundLocationIsEnough;
    }

    public boolean isForegroundLocationGranted(Context context) {
        // Only fine location counts, so coarse location alone gives false.
        return permissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean isBackgroundLocationGranted(Context context) {
        // Below Android 10 there is no separate background permission. For example, on API 28 with
        // fine location granted, this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || foregroundLocationIsEnough) {
            return isForegroundLocationGranted(context);
        }
        // Reached only on Android 10 or later when foreground location is not enough.
        return permissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public boolean isActivityRecognitionGranted(Context context) {
        // Below Android 10 the Play services activity recognition permission is checked instead of
        // the platform one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return permissionUtils.isPermissionGranted(context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        }
        return permissionUtils.isPermissionGranted(context, Manifest.permission.ACTIVITY_RECOGNITION);
    }
}
