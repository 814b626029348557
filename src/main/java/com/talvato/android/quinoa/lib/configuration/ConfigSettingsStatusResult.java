/*
 * Holds the outcome of loading the config file: a status, the sensor settings when any were
 * loaded, and an optional SDK-active flag. The shorter constructors leave the settings and the
 * flag null. Equality and hashing compare only status and sensor settings, so two results that
 * differ only in the flag are equal.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * Class to represent config file data - after the raw data has been
 * processed by ConfigFileReader, this class then contains status and config
 * data that the sdk "cares" about, e.g. are there sensors to be configured.
 */
public class ConfigSettingsStatusResult {
    @SerializedName("mSensorConfigSettings")
    public final SensorConfigSettings sensorConfigSettings;
    @SerializedName("mStatus")
    public final ConfigSettingsStatus status;
    /**
     * Boxed so that absence is kept apart from false; hasSdkActiveValue reports which case holds.
     */
    @SerializedName("mIsSdkActive")
    public final Boolean isSdkActive;

    public ConfigSettingsStatusResult(final ConfigSettingsStatus status) {
        this(status, null, null);
    }

    public ConfigSettingsStatusResult(final ConfigSettingsStatus status, final SensorConfigSettings sensorConfigSettings) {
        this(status, sensorConfigSettings, null);
    }

    public ConfigSettingsStatusResult(final ConfigSettingsStatus status, final SensorConfigSettings sensorConfigSettings, final Boolean isSdkActive) {
        this.sensorConfigSettings = sensorConfigSettings;
        this.status = status;
        this.isSdkActive = isSdkActive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigSettingsStatusResult)) return false;

        ConfigSettingsStatusResult that = (ConfigSettingsStatusResult) o;

        if (status != that.status) return false;
        return sensorConfigSettings != null ? sensorConfigSettings.equals(that.sensorConfigSettings) : that.sensorConfigSettings == null;
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return sensorConfigSettings;
    }

    public ConfigSettingsStatus getStatus() {
        return status;
    }

    public boolean hasSdkActiveValue() {
        return (isSdkActive != null);
    }

    /**
     * Uses status and sensor settings only, matching equals.
     */
    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (sensorConfigSettings != null ? sensorConfigSettings.hashCode() : 0);
        return result;
    }

    /**
     * Unboxes the stored flag, so it needs a non-null value; hasSdkActiveValue tells whether one
     * was given.
     */
    public boolean isSdkActive() {
        return isSdkActive;
    }

    @Override
    public String toString() {
        return "ConfigSettingsStatusResult{" +
                "status=" + status +
                ", sensorConfigSettings=" + sensorConfigSettings +
                ", isSdkActive=" + isSdkActive +
                '}';
    }
}
