/*
 * A two-valued status for a visit location; its constants carry no data.
 */
package com.talvato.android.quinoa.lib.visit;

public enum VisitLocationStatus {
    LOCATION_OK,
    LOCATION_IN_BAD_AREA
}
