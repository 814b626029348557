/*
 * Adds a GeneralConfigType tag to a ConfigSection built from a parameter map, so sections can be
 * told apart by type; the tag is stored under the JSON key mSectionType.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class GeneralConfigSection extends ConfigSection {

    @SerializedName("mSectionType")
    public final GeneralConfigType sectionType;

    public GeneralConfigSection(GeneralConfigType sectionType, Map<String, Object> params) {
        super(params);
        this.sectionType = sectionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GeneralConfigSection))
            return false;
        // Two sections are equal only if the parent's equality check passes and their types are
        // the same enum constant; hashCode mixes the same two parts, using 0 for a null type, so
        // equal sections hash alike.
        if (!super.equals(o))
            return false;

        GeneralConfigSection that = (GeneralConfigSection) o;

        return sectionType == that.sectionType;
    }

    public GeneralConfigType getSectionType() {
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
        return "GeneralConfigSection{" +
                "sectionType=" + sectionType +
                "} " + super.toString();
    }
}
