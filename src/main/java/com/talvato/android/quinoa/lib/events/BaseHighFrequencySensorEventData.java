package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.components.EventTypes;

/**
 * Base class for high frequency sensor event data.
 */
public abstract class BaseHighFrequencySensorEventData implements IHaveHighFrequencyEventData {

	/**
	 * Both fields are public and non-final, so callers may reassign them, and the getters return
	 * the current values rather than the constructor values.
	 */
	public long eventTime;
	public EventTypes eventType;


	/**
	 * Default constructor for a high frequency event.
	 *
	 * @param eventType Type of the event.
	 * @param eventTime Time the event occurred.
	 */
	public BaseHighFrequencySensorEventData(EventTypes eventType, long eventTime) {
		this.eventType = eventType;
		this.eventTime = eventTime;
	}

	/**
	 * Get the time of the event.
	 *
	 * @return The time of the event.
	 */
	@Override
	public long getEventTime() {
		return eventTime;
	}

	/**
	 * Get the type of the event.
	 *
	 * @return The type of the event.
	 */
	@Override
	public EventTypes getEventType() {
		return eventType;
	}
}
