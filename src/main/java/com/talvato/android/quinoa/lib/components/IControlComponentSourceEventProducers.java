package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

/**
 * An event producer that pushes its events to the registered callbacks while it is started.
 */
public interface IControlComponentSourceEventProducers extends ISourceEventData {

    void addCallback(IRecordEventData callback);

    void removeCallback(IRecordEventData callback);

    EventComponentStatuses getStatus();

    SensorComponentTypes getType();

    void start(QuinoaContext context);

    void stop(QuinoaContext context);
}
