/*
 * Holds the "config" part of the server's JSON, with each section kept as a raw map of settings.
 * toSensorConfigSettings turns this wire form into the typed SensorConfigSettings that the
 * controller stores. equals and hashCode compare the raw fields.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The "config" part of the config download response: the config id and the settings of each
 * general and data collection section, keyed by section type name.
 */
public class SensorConfigDownloadResponse {
    @SerializedName("config_id")
    public int configId;
    @SerializedName("general")
    public Map<String, Map<String, Object>> generalSections;
    @SerializedName("data_collection")
    public Map<String, Map<String, Object>> dataCollectionSections;

    /**
     * Each section key goes through valueOf on its type enum. The key must match a constant name
     * exactly, case included; otherwise IllegalArgumentException escapes from this method and the
     * whole conversion fails. A missing "general" or "data_collection" object gives an empty map
     * rather than null. For example, {"config_id": 7} gives id 7 with two empty maps.
     */
    public SensorConfigSettings toSensorConfigSettings() {
        Map<String, GeneralConfigSection> general = new HashMap<>();
        if (generalSections != null) {
            for (Map.Entry<String, Map<String, Object>> section : generalSections.entrySet()) {
                // The key is kept as the map key and also parsed into the section's type, so both
                // stay the same string.
                general.put(section.getKey(), new GeneralConfigSection(GeneralConfigType.valueOf(section.getKey()), section.getValue()));
            }
        }
        Map<String, DataCollectionConfigSection> dataCollection = new HashMap<>();
        if (dataCollectionSections != null) {
            for (Map.Entry<String, Map<String, Object>> section : dataCollectionSections.entrySet()) {
                dataCollection.put(section.getKey(), new DataCollectionConfigSection(DataCollectionConfigType.valueOf(section.getKey()), section.getValue()));
            }
        }
        return new SensorConfigSettings(configId, general, dataCollection);
    }

    /**
     * Equality uses the raw maps, so two responses that convert to the same settings can still be
     * unequal if their raw values differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SensorConfigDownloadResponse)) return false;
        SensorConfigDownloadResponse that = (SensorConfigDownloadResponse) o;
        return configId == that.configId && Objects.equals(generalSections, that.generalSections)
                && Objects.equals(dataCollectionSections, that.dataCollectionSections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configId, generalSections, dataCollectionSections);
    }
}
