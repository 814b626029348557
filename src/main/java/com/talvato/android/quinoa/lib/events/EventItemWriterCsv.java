package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.helpers.CsvWriter;

import java.io.StringWriter;

/**
 * Serializes one high frequency event as a CSV row. Regular events are rejected here; they are
 * written by EventItemWriterJson.
 */
public class EventItemWriterCsv implements IWriteEventItems {

	@Override
	public void write(StringWriter writer, ISourceEventData source, IHaveEventData data) {
		throw new UnsupportedOperationException("Invalid operation");
	}

	@Override
	public void write(StringWriter writer, ISourceEventData source, IHaveHighFrequencyEventData data) {
		data.writeDetails(new CsvWriter(writer), source.getAppContext().getVisitData());
	}
}
