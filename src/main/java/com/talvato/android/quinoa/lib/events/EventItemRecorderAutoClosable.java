package com.talvato.android.quinoa.lib.events;

import java.io.File;

/**
 * {@link com.talvato.android.quinoa.lib.events.IRecordEventItems} that ensures that the file
 * is automatically closed once an event is logged so that it can be immediately uploaded.
 *
 *
 */
public class EventItemRecorderAutoClosable implements IRecordEventItems {
	/**
	 * Public and non-final, so the wrapped recorder can be replaced after construction.
	 */
	public IRecordEventItems innerRecorder;

	/**
	 * Default constructor for an autoclosable event item recorder.
	 *
	 * @param innerRecorder The inner event item recorder.
	 */
	public EventItemRecorderAutoClosable(IRecordEventItems innerRecorder) {
		this.innerRecorder = innerRecorder;
	}

	/**
	 * Close the inner recorder event item file.
	 */
	@Override
	public void closeFile() {
		this.innerRecorder.closeFile();
	}

    /**
     * Retrieve the inner recorder active file.
     *
     * @return The inner recorder active file.
     */
	@Override
	public File getActiveFile() {
		return this.innerRecorder.getActiveFile();
	}

    /**
     * Log event item to inner recorder.
     * <p/>
     * Once the event is logged, the inner recorder event item file is closed.
     *
     * @param source         Class that produced the event.
     * @param iHaveEventData Object that contains the information about the event.
     */
	@Override
	public void onEventOccured(ISourceEventData source, IHaveEventData iHaveEventData) {
		this.innerRecorder.onEventOccured(source, iHaveEventData);
		// Closing after every event means no writer stays open between events, and each event
		// reopens a file first. If the inner call throws, the close is skipped.
		closeFile();
	}

    /**
     * Log a high frequency event item to inner recorder.
     * <p/>
     * Once the high frequency event is logged, the inner recorder event item file is closed.
     *
     * @param source                      Class that produced the event.
     * @param iHaveHighFrequencyEventData Object that contains the information about the high frequency event.
     */
	@Override
	public void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData iHaveHighFrequencyEventData) {
		this.innerRecorder.onEventOccurred(source, iHaveHighFrequencyEventData);
		// As above, the close runs only if the inner call returns normally.
		closeFile();
	}

    /**
     * Roll over the inner recorder file.
     *
     * @param loadCreatedFile If the newly created file should be loaded for writing to.
     */
	@Override
	public void rolloverFile(boolean loadCreatedFile) {
		// Rollover passes through without closing, so with loadCreatedFile true the new file stays
		// open until the next event closes it.
		this.innerRecorder.rolloverFile(loadCreatedFile);
	}

}
