package com.talvato.android.quinoa.lib.events;

import java.util.UUID;

/**
 * Generates the unique id written as "event_id".
 */
public class EventItemIdGenerator {

	public String generate() {
		return UUID.randomUUID().toString();
	}
}
