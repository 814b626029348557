/*
 * An immutable description of a periodic location pull. from reads it out of any BaseBundle, so
 * both intent extras and job extras work, and toBundle writes the same keys back. A request
 * therefore survives the round trip through each alarm intent. Enum fields are stored by name.
 */
package com.talvato.android.quinoa.lib.visit;

import android.os.BaseBundle;
import android.os.Bundle;

/**
 * A periodic location pull: every alarm interval, locations are requested at the request interval
 * until the expiration duration has passed (0 means no expiration). The extras keys are those of
 * the travel service's depart intent.
 */
public class VisitLocationRequest {

    /**
     * These keys must stay equal to the ones the travel service writes into its depart intent,
     * because from reads them back from there.
     */
    public static final String ALARM_INTERVAL_KEY = "extra_alarm_interval";
    public static final String EXPIRATION_DURATION_KEY = "locRequestExpirationMs";
    public static final String LOCATION_REQUEST_INTERVAL_KEY = "locRequestIntervalMs";
    public static final String DETECT_TYPE_KEY = "extra_detect_type";
    public static final String VISIT_TYPE_KEY = "extra_visit_type";

    public final long alarmIntervalMs;
    public final long expirationDurationMs;
    public final long locationRequestIntervalMs;
    public final DetectType detectType;
    public final VisitType visitType;

    public VisitLocationRequest(long alarmIntervalMs, long expirationDurationMs, long locationRequestIntervalMs,
                                DetectType detectType, VisitType visitType) {
        this.alarmIntervalMs = alarmIntervalMs;
        this.expirationDurationMs = expirationDurationMs;
        this.locationRequestIntervalMs = locationRequestIntervalMs;
        this.detectType = detectType;
        this.visitType = visitType;
    }

    /**
     * Reads a request from intent extras or job extras; missing values read as in the travel
     * service: the default alarm interval, 0, or a null type.
     */
    public static VisitLocationRequest from(BaseBundle extras) {
        // An intent or job with no extras at all gives a two-minute alarm interval, no expiration,
        // a request interval of 0 and no types.
        if (extras == null) {
            return new VisitLocationRequest(VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS, 0, 0, null, null);
        }
        // The getLong defaults apply only to absent keys. A stored 0 stays 0, and for the
        // expiration duration that means no expiration.
        return new VisitLocationRequest(
                extras.getLong(ALARM_INTERVAL_KEY, VisitLocationAlarmIntentService.DEFAULT_ALARM_INTERVAL_MS),
                extras.getLong(EXPIRATION_DURATION_KEY, 0),
                extras.getLong(LOCATION_REQUEST_INTERVAL_KEY, 0),
                DetectType.fromName(extras.getString(DETECT_TYPE_KEY)),
                VisitType.fromName(extras.getString(VISIT_TYPE_KEY)));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong(ALARM_INTERVAL_KEY, alarmIntervalMs);
        bundle.putLong(EXPIRATION_DURATION_KEY, expirationDurationMs);
        bundle.putLong(LOCATION_REQUEST_INTERVAL_KEY, locationRequestIntervalMs);
        // A null type is stored as a null string. from reads it back as null and passes it to
        // fromName, which returns null for VisitType.
        bundle.putString(DETECT_TYPE_KEY, detectType == null ? null : detectType.name());
        bundle.putString(VISIT_TYPE_KEY, visitType == null ? null : visitType.name());
        return bundle;
    }

    public long getAlarmIntervalMs() {
        return alarmIntervalMs;
    }

    public long getExpirationDurationMs() {
        return expirationDurationMs;
    }

    public long getLocationRequestIntervalMs() {
        return locationRequestIntervalMs;
    }

    public DetectType getDetectType() {
        return detectType;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    @Override
    public String toString() {
        // VisitLocationByAlarmPuller traces this text when it restarts periodic updates.
        return "VisitLocationRequest{" +
                "alarmIntervalMs=" + alarmIntervalMs +
                ", expirationDurationMs=" + expirationDurationMs +
                ", locationRequestIntervalMs=" + locationRequestIntervalMs +
                ", detectType=" + detectType +
                ", visitType=" + visitType +
                '}';
    }
}
