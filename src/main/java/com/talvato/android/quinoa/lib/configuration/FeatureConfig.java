/*
 * Carries one feature's configuration as received in snake_case JSON: a name, a default settings
 * string with its version number, and an override id with its own settings string. Per-feature
 * wrappers such as GeofencesConfig read overrideSettings first, fall back to defaultSettings only
 * when that is null, and parse the chosen string as JSON into their own settings type.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

/**
 * Feature config class.
 */
public class FeatureConfig {

    @SerializedName("name")
    public String name;

    @SerializedName("default_settings_version")
    public int defaultSettingsVersion;

    @SerializedName("default_settings")
    public String defaultSettings;

    @SerializedName("override_id")
    public int overrideId;

    @SerializedName("override_settings")
    public String overrideSettings;

    /**
     * Constructor for fields.
     */
    public FeatureConfig(String name, int defaultSettingsVersion, String defaultSettings, int overrideId, String overrideSettings) {
        this.name = name;
        this.defaultSettingsVersion = defaultSettingsVersion;
        this.defaultSettings = defaultSettings;
        this.overrideId = overrideId;
        this.overrideSettings = overrideSettings;
    }

    public String getDefaultSettings() {
        return defaultSettings;
    }

    public int getDefaultSettingsVersion() {
        return defaultSettingsVersion;
    }

    public String getName() {
        return name;
    }

    public int getOverrideId() {
        return overrideId;
    }

    public String getOverrideSettings() {
        return overrideSettings;
    }
}
