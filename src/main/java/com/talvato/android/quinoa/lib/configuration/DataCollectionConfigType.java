/*
 * Lists the data-collection section kinds, whose names are the keys used to find sections in the
 * loaded settings.
 */
package com.talvato.android.quinoa.lib.configuration;

public enum DataCollectionConfigType {
    VISIT_SENSOR_DATA;

    /**
     * Matches the exact constant name, case included, e.g. "visit_sensor_data" yields null.
     */
    public static DataCollectionConfigType getByName(final String dataCollectionConfigTypeName) {
        DataCollectionConfigType result = null;
        try {
            result = DataCollectionConfigType.valueOf(dataCollectionConfigTypeName);
        } catch (Exception exception) {
            // unknown or null names yield null
        }
        return result;
    }

}
