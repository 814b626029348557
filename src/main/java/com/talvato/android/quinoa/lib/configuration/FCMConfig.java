/*
 * Parses FCM settings from a feature config's JSON, preferring the override settings over the
 * defaults. With no feature config, no settings string, or JSON that fails to parse, it returns a
 * default FCMSettings with null fields and an empty topic list.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;

public class FCMConfig {

    public static final Tracer TRACER = new Tracer(FCMConfig.class.getSimpleName());

    public FeatureConfig featureConfig;

    public FCMConfig(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    public FCMSettings getSettings() {
        if (featureConfig != null) {
            String settings = featureConfig.getOverrideSettings();
            if (settings != null) {
                TRACER.trace("Using override settings");
            } else {
                settings = featureConfig.getDefaultSettings();
                TRACER.trace("Using default settings");
            }

            // A present but unparseable override does not fall back to the default string. A
            // malformed override yields the empty FCMSettings even when valid defaults exist.
            if (settings != null) {
                try {
                    return GlobalGson.INSTANCE.fromJson(settings, FCMSettings.class);
                } catch (final Exception e) {
                    TRACER.traceError(e);
                }
            }

        }

        return new FCMSettings();
    }

}
