/*
 * Holds which geofences to generate as one of the GENERATE_ constants, from 0 for none up to 3 for
 * all, read from the generate_number JSON key.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

public class GeofencesSettings {
    public static final int GENERATE_NONE = 0;
    public static final int GENERATE_CURRENT_LOCATION = 1;
    public static final int GENERATE_EXCLUDE_WORK_LOCATION = 2;
    public static final int GENERATE_ALL = 3;

    @SerializedName("generate_number")
    public int generateNumber;

    public GeofencesSettings(int generateNumber) {
        this.generateNumber = generateNumber;
    }

    public int getGenerateNumber() {
        return generateNumber;
    }
}
