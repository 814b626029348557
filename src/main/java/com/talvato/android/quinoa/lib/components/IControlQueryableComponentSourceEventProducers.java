package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

/**
 * An event source that is read on demand rather than pushing events.
 */
public interface IControlQueryableComponentSourceEventProducers extends ISourceEventData {

    EventComponentStatuses getStatus();

    SensorComponentTypes getType();

    IHaveEventData query(QuinoaContext context);

    void start(QuinoaContext context);

    void stop(QuinoaContext context);
}
