/*
 * Converts a Visit to the travel service's arrival intent and back. marshal and extract must agree
 * on keys and value types: dates travel as epoch-millisecond longs and the two enum types travel
 * by name. Coordinates, accuracy and the traveling notification are read back through
 * getSerializableExtra, so an absent extra gives null rather than a primitive default. The two
 * correlation id keys are shared with TravelAndArrivalForegroundService instead of being defined
 * here.
 */
package com.talvato.android.quinoa.lib.visit;

import android.content.Intent;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Carries a Visit in the extras of the travel service's arrival intent, one extra per field. The
 * correlation id keys are those the service logs.
 */
public class VisitIntentMarshaller {

    public static final String VISIT_ID_KEY = "service_visit_id";
    public static final String LATITUDE_KEY = "service_latitude";
    public static final String LONGITUDE_KEY = "service_longitude";
    public static final String ACCURACY_KEY = "service_accuracy";
    public static final String ARRIVAL_DATE_KEY = "service_arrival_date";
    public static final String DEPARTURE_DATE_KEY = "service_departure_date";
    public static final String EVENT_DATE_KEY = "service_event_date";
    public static final String VISIT_TYPE_KEY = "service_visit_type";
    public static final String DETECT_TYPE_KEY = "service_detect_type";
    public static final String TRAVELING_NOTIFICATION_KEY = "service_traveling_notification";

    public final QuinoaContext quinoaContext;

    public VisitIntentMarshaller(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    /**
     * @return the arrival intent of TravelAndArrivalForegroundService for this visit
     */
    public Intent createIntent(Visit visit) {
        Intent intent = quinoaContext.createIntent(TravelAndArrivalForegroundService.class);
        // The action is fixed to ARRIVAL_ACTION for every visit, whatever its type or departure
        // date.
        intent.setAction(TravelAndArrivalForegroundService.ARRIVAL_ACTION);
        marshal(intent, visit);
        return intent;
    }

    public void marshal(Intent intent, Visit visit) {
        intent.putExtra(VISIT_ID_KEY, visit.getId());
        intent.putExtra(LATITUDE_KEY, visit.getLatitude());
        intent.putExtra(LONGITUDE_KEY, visit.getLongitude());
        intent.putExtra(ACCURACY_KEY, visit.getAccuracy());
        // Each of the three dates must be non-null, since getTime() on null throws
        // NullPointerException. An arrival visit carries Visit.EMPTY_DATE here, which extract
        // recognises.
        intent.putExtra(ARRIVAL_DATE_KEY, visit.getArrivalDate().getTime());
        intent.putExtra(DEPARTURE_DATE_KEY, visit.getDepartureDate().getTime());
        intent.putExtra(EVENT_DATE_KEY, visit.getEventDate().getTime());
        // The enum types are written as names, or as null when unset. extract maps a null name
        // back to null through fromName.
        intent.putExtra(VISIT_TYPE_KEY, visit.getVisitType() == null ? null : visit.getVisitType().name());
        intent.putExtra(TravelAndArrivalForegroundService.VISIT_CORRELATION_ID_KEY, visit.getCorrelationId());
        intent.putExtra(TravelAndArrivalForegroundService.VISIT_PARENT_CORRELATION_ID_KEY, visit.getParentCorrelationId());
        intent.putExtra(DETECT_TYPE_KEY, visit.getDetectType() == null ? null : visit.getDetectType().name());
        intent.putExtra(TRAVELING_NOTIFICATION_KEY, visit.getTravelingNotification());
    }

    /**
     * A departure date of 0 (Visit.EMPTY_DATE) gives an arrival visit. The visit type is then set
     * from the extras, since each Visit constructor fixes its own.
     */
    public Visit extract(Intent intent) {
        // Absent extras read as 0. A missing departure date therefore also reads as 0 and yields
        // an arrival visit.
        long id = intent.getLongExtra(VISIT_ID_KEY, 0);
        Double latitude = (Double) intent.getSerializableExtra(LATITUDE_KEY);
        Double longitude = (Double) intent.getSerializableExtra(LONGITUDE_KEY);
        Float accuracy = (Float) intent.getSerializableExtra(ACCURACY_KEY);
        long arrivalDate = intent.getLongExtra(ARRIVAL_DATE_KEY, 0);
        long departureDate = intent.getLongExtra(DEPARTURE_DATE_KEY, 0);
        long eventDate = intent.getLongExtra(EVENT_DATE_KEY, 0);
        String correlationId = intent.getStringExtra(TravelAndArrivalForegroundService.VISIT_CORRELATION_ID_KEY);
        String parentCorrelationId = intent.getStringExtra(TravelAndArrivalForegroundService.VISIT_PARENT_CORRELATION_ID_KEY);
        DetectType detectType = DetectType.fromName(intent.getStringExtra(DETECT_TYPE_KEY));
        Boolean travelingNotification = (Boolean) intent.getSerializableExtra(TRAVELING_NOTIFICATION_KEY);

        Visit visit;
        // For example, a departure extra of 0 picks the arrival constructor, which takes no
        // departure date. Any other value, such as 1500, picks the full constructor.
        if (departureDate == Visit.EMPTY_DATE.getTime()) {
            visit = new Visit(id, latitude, longitude, accuracy, arrivalDate, eventDate, correlationId,
                    parentCorrelationId, detectType, travelingNotification);
        } else {
            visit = new Visit(id, latitude, longitude, accuracy, arrivalDate, departureDate, eventDate,
                    correlationId, parentCorrelationId, detectType, travelingNotification);
        }
        // Only a known name overrides the type the constructor chose, so an unknown or missing
        // name keeps it.
        VisitType visitType = VisitType.fromName(intent.getStringExtra(VISIT_TYPE_KEY));
        if (visitType != null) {
            visit.setVisitType(visitType);
        }
        return visit;
    }
}
