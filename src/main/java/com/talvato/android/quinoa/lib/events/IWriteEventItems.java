package com.talvato.android.quinoa.lib.events;

import java.io.StringWriter;

/**
 * Turns one event into the entry written to an event item file.
 */
public interface IWriteEventItems {

	void write(StringWriter writer, ISourceEventData source, IHaveEventData data);

	void write(StringWriter writer, ISourceEventData source, IHaveHighFrequencyEventData data);
}
