/*
 * Picks the JSON settings string for activity transitions from a FeatureConfig and turns it into
 * ActivityTransitionSettings through the shared Gson instance. An override string wins over the
 * default string. With no FeatureConfig, no string at all, or a parse failure, getSettings falls
 * back to a new settings object whose lists are all empty.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

public class ActivityTransitionConfig {

    public static final Tracer TRACER = new Tracer(ActivityTransitionConfig.class.getSimpleName());

    public FeatureConfig featureConfig;

    public ActivityTransitionConfig() {

    }

    public ActivityTransitionConfig(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    private ActivityTransitionSettings getLocalDefaultSettings() {
        return new ActivityTransitionSettings();
    }

    public ActivityTransitionSettings getSettings() {
        if (featureConfig != null) {
            String settings = featureConfig.getOverrideSettings();
            if (settings != null) {
                TRACER.trace("Using override settings");
            } else {
                settings = featureConfig.getDefaultSettings();
                TRACER.trace("Using default settings");
            }
            if (settings != null) {
                // Parse errors are traced and not rethrown, so control falls through to the local
                // default below instead of failing the caller.
                try {
                    return GlobalGson.INSTANCE.fromJson(settings, ActivityTransitionSettings.class);
                } catch (Exception e) {
                    TRACER.traceError(e);
                }
            }
        }
        return getLocalDefaultSettings();
    }
}
