/*
 * Holds a parsed config: its id plus the general and data-collection sections, each map keyed by
 * section type name. It is compared and hashed by value, so two configs count as equal only when
 * the id and both maps match.
 */
package com.talvato.android.quinoa.lib.components;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.configuration.DataCollectionConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;

import java.util.Map;

/**
 * The config's settings: its id and its sections, keyed by the section type's enum name (e.g.
 * "HEARTBEAT", "VISIT_SENSOR_DATA").
 */
public class SensorConfigSettings {

    /**
     * These serialized names are the JSON keys in the stored config file, so changing them would
     * stop files already written from being read back.
     */
    @SerializedName("mConfigId")
    public final int configId;
    @SerializedName("mGeneralSections")
    public final Map<String, GeneralConfigSection> generalSections;
    @SerializedName("mDataCollectionSections")
    public final Map<String, DataCollectionConfigSection> dataCollectionSections;

    public SensorConfigSettings(int configId, Map<String, GeneralConfigSection> generalSections,
                                Map<String, DataCollectionConfigSection> dataCollectionSections) {
        this.configId = configId;
        this.generalSections = generalSections;
        this.dataCollectionSections = dataCollectionSections;
    }

    public int getConfigId() {
        return configId;
    }

    public Map<String, GeneralConfigSection> getGeneralSections() {
        return generalSections;
    }

    public Map<String, DataCollectionConfigSection> getDataCollectionSections() {
        return dataCollectionSections;
    }

    /**
     * Matching is done by instanceof rather than getClass(), so a subclass instance can equal a
     * plain instance with the same id and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SensorConfigSettings)) return false;

        SensorConfigSettings that = (SensorConfigSettings) o;

        if (configId != that.configId) return false;
        // A null map equals only another null map; a null map never equals an empty one.
        if (generalSections != null ? !generalSections.equals(that.generalSections) : that.generalSections != null)
            return false;
        return dataCollectionSections != null ? dataCollectionSections.equals(that.dataCollectionSections) : that.dataCollectionSections == null;
    }

    /**
     * This uses the same fields as equals, so equal objects hash alike. Example: configId 5 with
     * both maps null gives 31*(31*5+0)+0 = 4805.
     */
    @Override
    public int hashCode() {
        int result = configId;
        result = 31 * result + (generalSections != null ? generalSections.hashCode() : 0);
        result = 31 * result + (dataCollectionSections != null ? dataCollectionSections.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SensorConfigSettings{" +
                "configId=" + configId +
                ", generalSections=" + generalSections +
                ", dataCollectionSections=" + dataCollectionSections +
                '}';
    }
}
