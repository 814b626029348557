/*
 * Names the kinds of general configuration section.
 */
package com.talvato.android.quinoa.lib.configuration;

public enum GeneralConfigType {

    SENSOR_PULL_INTERVAL,
    ERROR_UPLOADING,
    VISIT_DETECTOR,
    VISIT_NA_CHECK,
    DEPART_DATA,
    REVERSE_GEOCODING,
    NOTIFICATION,
    EVENT_UPLOAD,
    CONFIGURATION,
    HOME_DETERMINATION,
    HEARTBEAT,
    VISIT_ANNOTATION;

    /**
     * Unlike valueOf, returns null instead of throwing when no constant matches; the match is
     * exact and case sensitive, so "heartbeat" or a null name yields null.
     */
    public static GeneralConfigType getByName(String name){
        for(GeneralConfigType type : GeneralConfigType.values()){
            if(type.name().equals(name)){
                return type;
            }
        }

        return null;
    }
}
