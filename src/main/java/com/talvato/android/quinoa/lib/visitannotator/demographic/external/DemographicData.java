package com.talvato.android.quinoa.lib.visitannotator.demographic.external;

/**
 * Demographic data the host app hands the SDK; stored as JSON by UserDataManager.
 */
public class DemographicData {
}
