package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;

/**
 * Writes name/value pairs into a JSON object the caller has already opened.
 */
public interface IWriteEventDetails {

	void writeDetails(JsonWriter jsonWriter);
}
