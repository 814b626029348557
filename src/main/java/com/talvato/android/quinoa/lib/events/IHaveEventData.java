package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.components.EventTypes;

import java.util.Date;

/**
 * A regular event, written as one JSON object with its details nested.
 */
public interface IHaveEventData extends IWriteEventDetails {

	EventTypes getEventType();

	Date getEventTime();

	Date getCaptureTime();

	/**
	 * Writes the details of an event recorded during a visit, including the visit's ids.
	 */
	void writeDetails(JsonWriter jsonWriter, EventVisitDataPart visitDataPart);
}
