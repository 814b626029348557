package com.talvato.android.quinoa.lib.visit;

/**
 * The part of a visit an event or location belongs to. FAKE visits are made for verification.
 */
public enum VisitType {
    ARRIVAL,
    DEPARTURE,
    FAKE;

    /**
     * Exact, case-sensitive match on the constant name. Unknown or null names return null.
     */
    public static VisitType fromName(String name) {
        for (VisitType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
