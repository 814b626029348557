/*
 * Wraps a FeatureConfig and resolves it into LocationPermissionCheckerSettings, choosing the
 * override settings string over the default one and parsing it as JSON.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

public class LocationPermissionCheckerConfig {

    public static final Tracer TRACER = new Tracer(LocationPermissionCheckerConfig.class.getSimpleName());

    public FeatureConfig featureConfig;

    public LocationPermissionCheckerConfig() {
    }

    public LocationPermissionCheckerConfig(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    /**
     * Unlike a parsed result, which takes its flag from the JSON, this local fallback turns
     * while-in-use checking on, so a missing config or a failed parse still yields true.
     */
    private LocationPermissionCheckerSettings getLocalDefaultSettings() {
        return new LocationPermissionCheckerSettings(true);
    }

    /**
     * Gets the location checker settings from the config fetched from server or the local defaults.
     *
     * @return location checker settings
     */
    public LocationPermissionCheckerSettings getSettings() {
        String settings = null;

        if (featureConfig != null) {
            settings = featureConfig.getOverrideSettings();
            if (settings != null) {
                TRACER.trace("Using override settings");
            } else {
                settings = featureConfig.getDefaultSettings();
                TRACER.trace("Using default settings");
            }
            // Null here only when both the override and default strings are null; then, as after a
            // caught parse error, control falls to the local default.
            if (settings != null) {
                try {
                    return GlobalGson.INSTANCE.fromJson(settings, LocationPermissionCheckerSettings.class);
                } catch (Exception e) {
                    TRACER.traceError(e);
                }
            }
        }

        return getLocalDefaultSettings();
    }
}
