/*
 * Generic event payload holding a map of string keys and values that becomes the event's "details"
 * fields. Every constructor passes the same Date to the superclass twice, giving equal capture and
 * event times. The visit-aware writeDetails appends correlation and visit fields after the map
 * entries.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.helpers.gson.GsonHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenericEventData extends BaseEventData {

    public static final Tracer TRACER = new Tracer("GenericEventData");
    /**
     * The map constructor stores the caller's map itself, so later changes the caller makes to it
     * show up in the written details.
     */
    public Map<String, String> values;

    /**
     * A visit id equal to this value is treated as undefined and its "visit_id" field is skipped;
     * other ids, including -1, are written.
     */
    public static final long UNDEFINED_VISIT_ID = -100;

    public GenericEventData(Date eventTime, EventTypes eventType)
    {
        this(eventTime, eventType, new HashMap<String, String>());
    }

    public GenericEventData(Date eventTime, EventTypes eventType, String key, String value)
    {
        super(eventTime, eventTime, eventType);
        this.values = new HashMap<String, String>();
        this.values.put(key, value);
    }

    public GenericEventData(Date eventTime, EventTypes eventType, Map<String, String> values)
    {
        super(eventTime, eventTime, eventType);
        this.values = values;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // The exact-class comparison means an instance of a subclass is never equal to a
        // GenericEventData, even with the same values.
        if (o == null || GenericEventData.class != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        GenericEventData that = (GenericEventData) o;

        // Equal when both maps are null or both are non-null and equal by Map.equals.
        return !(values != null ? !values.equals(that.values) : that.values != null);

    }

    public Map<String, String> getValues()
    {
        return values;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Combines the superclass hash with the map hash using the usual multiply-by-31 step,
        // matching the fields that equals compares.
        result = 31 * result + (values != null ? values.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "GenericEventData{" +
                "values=" + values +
                "} " + super.toString();
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter)
    {
        try
        {
            // Field order follows the map's iteration order, which for a HashMap is not the
            // insertion order.
            for (Map.Entry<String, String> entry : values.entrySet())
            {
                jsonWriter.name(entry.getKey()).value(entry.getValue());
            }
        }
        catch (Exception ex)
        {
            // Any exception, including a null map, is traced and swallowed, so the details object
            // may be left with only the entries written before the failure.
            TRACER.traceError(ex);
        }
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter, EventVisitDataPart visitDataPart)
    {
        try
        {
            for (Map.Entry<String, String> entry : values.entrySet())
            {
                jsonWriter.name(entry.getKey()).value(entry.getValue());
            }

            GsonHelper.writeIfPresent(jsonWriter,"correlation_id", visitDataPart.getCorrelationId());
            GsonHelper.writeIfPresent(jsonWriter,"parent_correlation_id", visitDataPart.getParentCorrelationId());
            // For example, a visit id of 42 is written as "visit_id": 42, while -100 writes no
            // visit_id field at all.
            if(visitDataPart.getVisitId() != UNDEFINED_VISIT_ID)
            {
                GsonHelper.writeIfPresent(jsonWriter,"visit_id", Long.valueOf(visitDataPart.getVisitId()));
            }
        }
        catch (Exception ex)
        {
            TRACER.traceError(ex);
        }
    }
}
