/*
 * Adds a data-collection section type to a config section's map, and folds that type into
 * equality, hashing and the text form.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DataCollectionConfigSection extends ConfigSection {

    @SerializedName("sectionType")
    public final DataCollectionConfigType sectionType;

    public DataCollectionConfigSection(final DataCollectionConfigType sectionType, final Map<String, Object> configSettings) {
        super(configSettings);
        this.sectionType = sectionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so only another DataCollectionConfigSection can
        // match. Both the map (checked through super) and the type must then be equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DataCollectionConfigSection that = (DataCollectionConfigSection) o;

        return sectionType == that.sectionType;

    }

    public DataCollectionConfigType getSectionType() {
        return sectionType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (sectionType != null ? sectionType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DataCollectionConfigSection{" +
                "sectionType=" + sectionType +
                "} " + super.toString();
    }
}
