package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

/**
 * Contains per-feature initialization information for the insert test surveys feature.
 *
 */
public class InsertTestSurveyConfig {

    public static final Tracer TRACER = new Tracer(InsertTestSurveyConfig.class.getSimpleName());

    public FeatureConfig featureConfig;

    /**
     * Leaves featureConfig null, so settings come from the local defaults until one is assigned.
     */
    public InsertTestSurveyConfig() {
    }

    public InsertTestSurveyConfig(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    /**
     * Local defaults are disabled, with five per day.
     */
    private InsertTestSurveySettings getLocalDefaultSettings() {
        return new InsertTestSurveySettings();
    }

    /**
     * Gets the insert test survey settings from the config fetched from server or the local defaults.
     *
     * @return insert test survey settings
     */
    public InsertTestSurveySettings getInsertTestSurveySettings() {
        String settings = null;

        if (featureConfig != null) {
            // A non-null override wins. If it fails to parse, the result is the local defaults
            // rather than defaultSettings.
            settings = featureConfig.getOverrideSettings();
            if (settings != null) {
                TRACER.trace("Using override settings");
            } else {
                settings = featureConfig.getDefaultSettings();
                TRACER.trace("Using default settings");
            }
            if (settings != null) {
                try {
                    return GlobalGson.INSTANCE.fromJson(settings, InsertTestSurveySettings.class);
                } catch (Exception e) {
                    // Any parse error is logged and ignored.
                    TRACER.traceError(e);
                }
            }
        }

        return getLocalDefaultSettings();
    }
}
