/*
 * Stores the type and the two timestamps shared by the JSON events and answers the IHaveEventData
 * accessors from them. equals accepts any BaseEventData subclass and compares only these three
 * values, so events of different subclasses or with different details are equal when the type and
 * both times match, unless a subclass overrides equals.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.events.IHaveEventData;

import java.util.Date;

/**
 * Base of the regular (JSON) events: the type, when the event happened and when the SDK captured
 * it. Subclasses write their own details.
 */
public abstract class BaseEventData implements IHaveEventData {

    public final Date eventTime;
    public final Date captureTime;
    public final EventTypes eventType;

    public BaseEventData(Date eventTime, Date captureTime, EventTypes eventType) {
        this.eventTime = eventTime;
        this.captureTime = captureTime;
        this.eventType = eventType;
    }

    @Override
    public EventTypes getEventType() {
        return eventType;
    }

    @Override
    public Date getEventTime() {
        return eventTime;
    }

    @Override
    public Date getCaptureTime() {
        return captureTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseEventData)) return false;

        BaseEventData that = (BaseEventData) o;

        // Null-safe comparison: two null times count as equal, and a null time never equals a
        // non-null one.
        if (eventTime != null ? !eventTime.equals(that.eventTime) : that.eventTime != null) return false;
        if (captureTime != null ? !captureTime.equals(that.captureTime) : that.captureTime != null) return false;
        return eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        // Null fields add 0 and the parts are combined with the factor 31, over the same three
        // fields as equals, so equal objects hash alike.
        int result = eventTime != null ? eventTime.hashCode() : 0;
        result = 31 * result + (captureTime != null ? captureTime.hashCode() : 0);
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BaseEventData{" +
                "eventTime=" + eventTime +
                ", captureTime=" + captureTime +
                ", eventType=" + eventType +
                '}';
    }
}
