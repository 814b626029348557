/*
 * Holds one visit as a Parcelable value: optional coordinates and accuracy, arrival, departure and
 * event times, a correlation id pair, a detect type and a traveling flag. One constructor builds a
 * departure visit with all three dates. The other builds an arrival visit whose departure date is
 * the shared EMPTY_DATE sentinel, epoch 0. A Parcel constructor and writeToParcel move the fields
 * in one fixed order. getLocation turns the stored fields into an android Location, and equals and
 * hashCode compare every field.
 */
package com.talvato.android.quinoa.lib.visit;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Information about an individual visit.
 */
public class Visit implements Parcelable {

    /**
     * Sentinel for "no departure yet". Arrival visits share this instance, and getLocation
     * compares dates against it with equals.
     */
    public static final Date EMPTY_DATE = new Date(0L);

    public final long id;
    public final Double latitude;
    public final Double longitude;
    public final Float accuracy;
    public final Date arrivalDate;
    public final Date departureDate;
    public final Date eventDate;
    /**
     * visitType is the only field that can change after construction, through setVisitType.
     */
    public VisitType visitType;
    public final String correlationId;
    public final String parentCorrelationId;
    public final DetectType detectType;
    public final Boolean travelingNotification;

    /**
     * Creates a full visit with a departure date.
     *
     * @param id                    visit id
     * @param latitude              latitude of the visit
     * @param longitude             longitude of the visit
     * @param accuracy              accuracy of the visit location
     * @param arrivalDate           date a visit was being started (arrived)
     * @param departureDate         date a visit was ended (departed)
     * @param eventDate             date the visit was recorded
     * @param correlationId         the correlation id of this event
     * @param parentCorrelationId   the optional correlation id of the parent event
     * @param detectType            the method of detection for the visit
     * @param travelingNotification determines whether traveling mode has started
     */
    public Visit(long id, Double latitude, Double longitude, Float accuracy,
                 long arrivalDate, long departureDate, long eventDate,
                 String correlationId, String parentCorrelationId, DetectType detectType,
                 Boolean travelingNotification) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.arrivalDate = new Date(arrivalDate);
        this.departureDate = new Date(departureDate);
        this.eventDate = new Date(eventDate);
        // A departure visit is always typed DEPARTURE, whatever its dates hold.
        this.visitType = VisitType.DEPARTURE;
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
        this.detectType = detectType;
        this.travelingNotification = travelingNotification;
    }

    /**
     * Creates an arrival visit, which has no departure date yet.
     *
     * @param id                    visit id
     * @param latitude              latitude of the visit
     * @param longitude             longitude of the visit
     * @param accuracy              accuracy of the visit location
     * @param arrivalDate           date a visit was started (arrived)
     * @param eventDate             date the visit was recorded
     * @param correlationId         the correlation id of this event
     * @param parentCorrelationId   the optional correlation id of the parent event
     * @param detectType            the method of detection for the visit
     * @param travelingNotification determines whether traveling mode has started
     */
    public Visit(long id, Double latitude, Double longitude, Float accuracy,
                 long arrivalDate, long eventDate, String correlationId,
                 String parentCorrelationId, DetectType detectType,
                 Boolean travelingNotification) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.arrivalDate = new Date(arrivalDate);
        // Arrival visits have no departure time, so the epoch-0 sentinel stands in and getLocation
        // falls back to arrivalDate.
        this.departureDate = EMPTY_DATE;
        this.eventDate = new Date(eventDate);
        this.visitType = VisitType.ARRIVAL;
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
        this.detectType = detectType;
        this.travelingNotification = travelingNotification;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either method
     * must be mirrored in the other. Enums travel as their name() and are restored with valueOf.
     */
    public Visit(Parcel in) {
        id = in.readLong();
        // Boxed coordinates and accuracy go through readSerializable, which keeps a null written
        // by writeSerializable as null.
        latitude = (Double) in.readSerializable();
        longitude = (Double) in.readSerializable();
        accuracy = (Float) in.readSerializable();
        arrivalDate = new Date(in.readLong());
        departureDate = new Date(in.readLong());
        eventDate = new Date(in.readLong());
        visitType = VisitType.valueOf(in.readString());
        correlationId = in.readString();
        parentCorrelationId = in.readString();
        detectType = DetectType.valueOf(in.readString());
        travelingNotification = Boolean.valueOf(in.readString());
    }

    /**
     * Parcelable requires this CREATOR field, and Android uses it to rebuild a Visit from a
     * Parcel.
     */
    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return new Visit(in);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 flags that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Matching the exact class means a subclass instance never equals a Visit.
        if (o == null || Visit.class != o.getClass()) {
            return false;
        }

        Visit visit = (Visit) o;

        // Compares every field, so two visits differ if even the traveling flag or the parent
        // correlation id differs. Double and Float equals compare bit patterns, so NaN equals NaN
        // while 0.0 and -0.0 differ.
        if (id != visit.id) {
            return false;
        }
        if (latitude != null ? !latitude.equals(visit.latitude) : visit.latitude != null) {
            return false;
        }
        if (longitude != null ? !longitude.equals(visit.longitude) : visit.longitude != null) {
            return false;
        }
        if (accuracy != null ? !accuracy.equals(visit.accuracy) : visit.accuracy != null) {
            return false;
        }
        if (arrivalDate != null ? !arrivalDate.equals(visit.arrivalDate) : visit.arrivalDate != null) {
            return false;
        }
        if (departureDate != null ? !departureDate.equals(visit.departureDate) : visit.departureDate != null) {
            return false;
        }
        if (eventDate != null ? !eventDate.equals(visit.eventDate) : visit.eventDate != null) {
            return false;
        }
        if (visitType != visit.visitType) {
            return false;
        }
        if (correlationId != null ? !correlationId.equals(visit.correlationId) : visit.correlationId != null) {
            return false;
        }
        if (parentCorrelationId != null ? !parentCorrelationId.equals(visit.parentCorrelationId) : visit.parentCorrelationId != null) {
            return false;
        }
        if (travelingNotification != null ? !travelingNotification.equals(visit.travelingNotification) : visit.travelingNotification != null) {
            return false;
        }
        return detectType == visit.detectType;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public DetectType getDetectType() {
        return detectType;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public long getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Location getLocation() {
        // hasLocationData guarantees that all three boxed values are non-null, so unboxing them
        // below cannot fail.
        if (hasLocationData()) {
            Location location = new Location("visit");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            // The fix time is the departure time if set, otherwise the arrival time. An arrival
            // visit at arrival 1000 ms yields a Location time of 1000. A departure visit built
            // with departureDate 0 also equals EMPTY_DATE and takes the arrival time.
            Date date = departureDate.equals(EMPTY_DATE) ? arrivalDate : departureDate;
            location.setTime(date.getTime());
            return location;
        } else {
            // A visit with any of latitude, longitude or accuracy null has no location and returns
            // null.
            return null;
        }
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * @return the optional parent correlation id
     */
    public String getParentCorrelationId() {
        return parentCorrelationId;
    }

    public Boolean getTravelingNotification() {
        return travelingNotification;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    public boolean hasLocationData() {
        // All three values are required, because getLocation sets each one on the Location.
        return latitude != null && longitude != null && accuracy != null;
    }

    @Override
    public int hashCode() {
        // Folds the upper and lower 32 bits of id into the seed. Each later field is then mixed in
        // with factor 31, and null counts as 0, matching the fields equals compares.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (accuracy != null ? accuracy.hashCode() : 0);
        result = 31 * result + (arrivalDate != null ? arrivalDate.hashCode() : 0);
        result = 31 * result + (departureDate != null ? departureDate.hashCode() : 0);
        result = 31 * result + (eventDate != null ? eventDate.hashCode() : 0);
        result = 31 * result + (visitType != null ? visitType.hashCode() : 0);
        result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
        result = 31 * result + (parentCorrelationId != null ? parentCorrelationId.hashCode() : 0);
        result = 31 * result + (detectType != null ? detectType.hashCode() : 0);
        result = 31 * result + (travelingNotification != null ? travelingNotification.hashCode() : 0);
        return result;
    }

    /**
     * @param visitType a visit type
     */
    public void setVisitType(VisitType visitType) {
        // visitType is part of equals and hashCode, so changing it alters both the equality and
        // the hash code of this visit.
        this.visitType = visitType;
    }

    @Override
    public String toString() {
        return "Visit{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", arrivalDate=" + arrivalDate +
                ", departureDate=" + departureDate +
                ", eventDate=" + eventDate +
                ", visitType=" + visitType +
                ", correlationId='" + correlationId + '\'' +
                ", parentCorrelationId='" + parentCorrelationId + '\'' +
                ", detectType=" + detectType +
                ", travelingNotification" + travelingNotification +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the parcel layout that the Parcel constructor reads back.
        dest.writeLong(id);
        // writeSerializable is used so that null coordinates and accuracy survive the round trip.
        dest.writeSerializable(latitude);
        dest.writeSerializable(longitude);
        dest.writeSerializable(accuracy);
        dest.writeLong(arrivalDate.getTime());
        dest.writeLong(departureDate.getTime());
        dest.writeLong(eventDate.getTime());
        dest.writeString(visitType.name());
        dest.writeString(correlationId);
        dest.writeString(parentCorrelationId);
        dest.writeString(detectType.name());
        // The traveling flag is written as its string form, and the Parcel constructor turns it
        // back with Boolean.valueOf.
        dest.writeString(String.valueOf(travelingNotification));
    }
}
