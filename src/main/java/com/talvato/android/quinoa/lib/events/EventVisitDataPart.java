/*
 * Carries the two correlation identifiers and the visit id that link an event to a visit, and can
 * write them as three JSON fields. isInVisit decides from these values alone whether a real visit
 * is present.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

public class EventVisitDataPart implements IWriteEventDetails
{
    public static final Tracer TRACER = new Tracer(EventVisitDataPart.class.getSimpleName());

    public final String correlationId;
    public final String parentCorrelationId;
    public final long visitId;

    public EventVisitDataPart(String correlationId, String parentCorrelationId, long visitId)
    {
        this.correlationId = correlationId;
        this.parentCorrelationId = parentCorrelationId;
        this.visitId = visitId;
    }

    public String getCorrelationId()
    {
        return correlationId;
    }

    public String getParentCorrelationId()
    {
        return parentCorrelationId;
    }

    public long getVisitId()
    {
        return visitId;
    }

    public boolean isInVisit()
    {
        // All three tests must pass: an empty correlation id or a visitId of -1 means "no visit";
        // a null id is not equal to "", so it still counts as present.
        return !"".equals(correlationId)
                && !"".equals(parentCorrelationId)
                && visitId != -1;
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter)
    {
        try
        {
            jsonWriter
                    .name("correlation_id").value(correlationId)
                    .name("parent_correlation_id").value(parentCorrelationId)
                    .name("visit_id").value(visitId);
        }
        catch (IOException ex)
        {
            // The error is traced rather than rethrown, so a failure can leave only some of the
            // three fields written and the caller carries on.
            TRACER.traceError(ex);
        }
    }
}
