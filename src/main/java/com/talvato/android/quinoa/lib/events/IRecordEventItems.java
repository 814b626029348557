package com.talvato.android.quinoa.lib.events;

import java.io.File;

/**
 * Records events into event item files.
 */
public interface IRecordEventItems {

	void closeFile();

	File getActiveFile();

	void onEventOccured(ISourceEventData source, IHaveEventData iHaveEventData);

	void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData iHaveHighFrequencyEventData);

	/**
	 * Closes the current file and starts a new one.
	 *
	 * @param loadCreatedFile Whether the new file is opened for writing.
	 */
	void rolloverFile(boolean loadCreatedFile);
}
