package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

/**
 * Real time surveys config, which is used to maintain configuration for Real Time Surveys on the device
 *
 */
public class RealTimeSurveysConfig {

    public static final Tracer TRACER = new Tracer(RealTimeSurveysConfig.class.getSimpleName());

    public FeatureConfig featureConfig;

    /**
     * The only constructor. A null featureConfig is accepted and yields all-false settings.
     */
    public RealTimeSurveysConfig(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    /**
     * Gets the real time survey settings from the config fetched from server or the local defaults.
     *
     * @return real time survey settings
     */
    public RealTimeSurveysSettings getSettings() {
        String settings = null;

        if (featureConfig != null) {
            // A non-null override wins. A failed parse of it falls to all-false settings, not to
            // defaultSettings.
            settings = featureConfig.getOverrideSettings();
            if (settings != null) {
                TRACER.trace("Using override settings");
            } else {
                settings = featureConfig.getDefaultSettings();
                TRACER.trace("Using default settings");
                // Only the default settings string is logged in full. Override contents are never
                // logged.
                TRACER.trace("Default settings: " + settings);
            }
            if (settings != null) {
                try {
                    return GlobalGson.INSTANCE.fromJson(settings, RealTimeSurveysSettings.class);
                } catch (Exception e) {
                    TRACER.traceError(e);
                }
            }
        }

        // Fallback with every real time survey feature disabled.
        return new RealTimeSurveysSettings();
    }
}
