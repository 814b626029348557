package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * Defines the various feature flags associated with Android's location permissions checking tracker.
 *
 */
public class LocationPermissionCheckerSettings {

    /**
     * Gson creates this class without a no-arg constructor, so a missing key reads false, unlike
     * the local default.
     */
    @SerializedName("while_in_use_enabled")
    public boolean whileInUseEnabled;

    public LocationPermissionCheckerSettings(boolean whileInUseEnabled) {
        this.whileInUseEnabled = whileInUseEnabled;
    }

    public boolean isWhileInUseEnabled() {
        return whileInUseEnabled;
    }
}
