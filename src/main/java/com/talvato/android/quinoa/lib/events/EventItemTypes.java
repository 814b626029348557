package com.talvato.android.quinoa.lib.events;

/**
 * Enum representing the different types of event items.
 *
 *
 */
public enum EventItemTypes {

	/**
	 * Normal event item type.
	 */
	REGULAR("event", "events_raw"),

	/**
	 * High frequency event item type.
	 */
	HIGH_FREQUENCY("high_frequency_event", "high_frequency_events_raw");

	/**
	 * Local and remote names differ; REGULAR uses "event" locally and "events_raw" remotely. Both
	 * fields are public and non-final.
	 */
	public String localDirectory;
	public String remoteDirectory;

	EventItemTypes(String localDirectory, String remoteDirectory) {
		this.localDirectory = localDirectory;
		this.remoteDirectory = remoteDirectory;
	}

	/**
	 * The directory name to use when saving files locally.
	 *
	 * @return The directory name to use when saving files locally.
	 */
	public String getLocalDirectory() {
		return localDirectory;
	}

	/**
	 * The directory name to use when saving files remotely.
	 *
	 * @return The directory name to use when saving files remotely.
	 */
	public String getRemoteDirectory() {
		return remoteDirectory;
	}

}
