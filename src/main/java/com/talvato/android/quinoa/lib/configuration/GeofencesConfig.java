/*
 * Wraps a FeatureConfig and turns its settings string into GeofencesSettings, falling back to a
 * local default that generates no geofences when there is nothing usable.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

/**
 * Geofences config wrapper
 */
public class GeofencesConfig {
    public static final Tracer TRACER = new Tracer(GeofencesConfig.class.getSimpleName());

    public FeatureConfig featureConfig;

    public GeofencesConfig(FeatureConfig geofencesConfig) {
        this.featureConfig = geofencesConfig;
    }

    /**
     * Leaves featureConfig null, so getGeofencesSettings returns the local default until the field
     * is set.
     */
    public GeofencesConfig() {
    }

    private GeofencesSettings getLocalDefaultSettings() {
        return new GeofencesSettings(GeofencesSettings.GENERATE_NONE);
    }

    /**
     * Gets the geofences settings
     *
     * @return geofences settings
     */
    public GeofencesSettings getGeofencesSettings() {
        String settings = null;

        // Override settings win whenever non-null; default settings are used only when the
        // override is null, and a parse failure is logged and drops through to the local default
        // rather than throwing.
        if (featureConfig != null) {
            settings = featureConfig.getOverrideSettings();
            if (settings != null) {
                TRACER.trace("Using override settings");
            } else {
                settings = featureConfig.getDefaultSettings();
                TRACER.trace("Using default settings");
            }
            if (settings != null) {
                try {
                    return GlobalGson.INSTANCE.fromJson(settings, GeofencesSettings.class);
                } catch (Exception e) {
                    TRACER.traceError(e);
                }
            }
        }

        return getLocalDefaultSettings();
    }


}
