package com.talvato.android.quinoa.lib.events;

/**
 * Object that represents the messages that will be sent to the event item recorders.
 *
 *
 */
public class EventItemRecorderHandlerMessage {

	/**
	 * Message to tell the recorder that file is ready to be closed.
	 */
	public static final EventItemRecorderHandlerMessage CLOSE_FILE = new EventItemRecorderHandlerMessage(true);

	public final ISourceEventData source;
	public final IHaveEventData iHaveEventData;
	public final IHaveHighFrequencyEventData iHaveHighFrequencyEventData;
	/**
	 * Each constructor sets exactly one kind of message: event data, high-frequency data, close,
	 * or rollover. All other fields are null or false.
	 */
	public final boolean closeFile;
	public final boolean rolloverFile;
	/**
	 * In EventItemRecorderAsync this decides whether the handler keeps listening after a rollover.
	 */
	public final boolean openNewFileAfterRollover;

	/**
	 * Construct a message to enqueue a call to{@link com.talvato.android.quinoa.lib.events.IRecordEventItems#onEventOccured(ISourceEventData, IHaveEventData)}
	 *
	 * @param source         The source of the event.
	 * @param iHaveEventData The event data
	 */
	public EventItemRecorderHandlerMessage(ISourceEventData source, IHaveEventData iHaveEventData) {
		this.source = source;
		this.iHaveEventData = iHaveEventData;
		this.iHaveHighFrequencyEventData = null;
		this.closeFile = false;
		this.rolloverFile = false;
		this.openNewFileAfterRollover = false;
	}

	/**
	 * Construct a message to enqueue a call to{@link com.talvato.android.quinoa.lib.events.IRecordEventItems#onEventOccurred(ISourceEventData, IHaveHighFrequencyEventData)}.
	 *
	 * @param source                      The source of the event.
	 * @param iHaveHighFrequencyEventData The high frequency event data
	 */
	public EventItemRecorderHandlerMessage(ISourceEventData source, IHaveHighFrequencyEventData iHaveHighFrequencyEventData) {
		this.source = source;
		this.iHaveEventData = null;
		this.iHaveHighFrequencyEventData = iHaveHighFrequencyEventData;
		this.closeFile = false;
		this.rolloverFile = false;
		this.openNewFileAfterRollover = false;
	}

	/**
	 * Construct a message to close the file currently being logged to.
	 *
	 * @param closeFile Whether the file should be closed.
	 */
	public EventItemRecorderHandlerMessage(boolean closeFile) {
		// Passing false gives a message with no flags and no data. EventItemRecorderAsync then
		// takes the event branch and records nothing.
		this.source = null;
		this.iHaveEventData = null;
		this.iHaveHighFrequencyEventData = null;
		this.closeFile = closeFile;
		this.rolloverFile = false;
		this.openNewFileAfterRollover = false;
	}

	/**
	 * Construct a message to roll over the file currently being logged to.
	 *
	 * @param rolloverFile Whether the file should be rolled over.
	 * @param openNewFile  Whether a new file should be opened for writing to.
	 */
	public EventItemRecorderHandlerMessage(boolean rolloverFile, boolean openNewFile) {
		this.source = null;
		this.iHaveEventData = null;
		this.iHaveHighFrequencyEventData = null;
		this.closeFile = false;
		this.rolloverFile = rolloverFile;
		// openNewFile is stored even when rolloverFile is false. It is read only after
		// rolloverFile() returns true.
		this.openNewFileAfterRollover = openNewFile;
	}

	/**
	 * Whether the file should be closed.
	 *
	 * @return Whether the file should be closed.
	 */
	public boolean closeFile() {
		return this.closeFile;
	}

	/**
	 * Get the source of the event.
	 *
	 * @return The source of the event.
	 */
	public ISourceEventData getSource() {
		return this.source;
	}

	/**
	 * Get the event data that was logged.
	 *
	 * @return The event data that was logged.
	 */
	public IHaveEventData getiHaveEventData() {
		return this.iHaveEventData;
	}

	/**
	 * Get the high frequency event data that was logged.
	 *
	 * @return The high frequency event data that was logged.
	 */
	public IHaveHighFrequencyEventData getiHaveHighFrequencyEventData() {
		return this.iHaveHighFrequencyEventData;
	}

	/**
	 * Whether a new file should be opened for writing to after the rollover.
	 *
	 * @return Whether a new file should be opened for writing to after the rollover.
	 */
	public boolean openNewFileAfterRollover() {
		return this.openNewFileAfterRollover;
	}

	/**
	 * Whether the file should be rolled over.
	 *
	 * @return Whether the file should be rolled over.
	 */
	public boolean rolloverFile() {
		return this.rolloverFile;
	}
}
