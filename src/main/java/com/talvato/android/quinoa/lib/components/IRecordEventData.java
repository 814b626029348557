/*
 * Callback through which event producers pass their readings, with a separate entry point for
 * high-frequency data.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.events.IHaveEventData;
import com.talvato.android.quinoa.lib.events.IHaveHighFrequencyEventData;
import com.talvato.android.quinoa.lib.events.ISourceEventData;

/**
 * Callback that event producers hand their events to.
 */
public interface IRecordEventData {

    /**
     * Receives ordinary event data; high-frequency data goes to the other method.
     */
    void onEventOccured(ISourceEventData source, IHaveEventData data);

    void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData data);
}
