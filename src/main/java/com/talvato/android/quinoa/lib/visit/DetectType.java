package com.talvato.android.quinoa.lib.visit;

/**
 * How a visit was detected.
 */
public enum DetectType {
    LOCATION;

    /**
     * Exact, case-sensitive match on the constant name. Unknown or null names return null.
     */
    public static DetectType fromName(String name) {
        for (DetectType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
