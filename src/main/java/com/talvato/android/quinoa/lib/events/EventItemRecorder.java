package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Records event items to disk.
 * <p/>
 * This class utilises an implementation of {@link com.talvato.android.quinoa.lib.events.IWriteEventItems} to
 * convert event data into entries that are written to the event item file.
 *
 */
public class EventItemRecorder implements IRecordEventItems {
	public static final Tracer TRACER = new Tracer("EventItemRecorder");

	public EventItemFile eventItemFile;
	public final IWriteEventItems writer;

	/**
	 * Create an event item recorder.
	 * <p/>
	 * This takes an event item file object and event item writer object.
	 *
	 * @param eventItemFile Event item file object that represents the file to write to.
	 * @param writer        Event item writer object that converts the data to write to format to be written to a file.
	 */
	public EventItemRecorder(EventItemFile eventItemFile, IWriteEventItems writer) {
		this.eventItemFile = eventItemFile;
		this.writer = writer;
	}

	private void determineFileToWriteTo() {
        // if no file is being used, must choose File
		if (!this.eventItemFile.isFileLoaded()) {
			// Failures to open or create a file are thrown to the caller, since this call sits
			// outside the try below.
			this.eventItemFile.loadExistingFileOrCreateNewFile();
		}

		// This is checked after loading, so a reloaded file already past the cut-off is replaced
		// before anything is written.
		if (this.eventItemFile.fileCanBeClosed()) {
			rolloverFile(true);
        }
	}

	/**
	 * Close this event item file.
	 */
	@Override
	public void closeFile() {
		try {
			this.eventItemFile.close();

		} catch (IOException error) {
			TRACER.traceError(error);
		}
	}

	/**
	 * Returns the {@link java.io.File} handler where events are being written to.
	 *
	 * @return The {@link java.io.File} handler where events are being written to.
	 */
	@Override
	public File getActiveFile() {
		// This returns null when no EventItemFile was given.
		return this.eventItemFile != null ? this.eventItemFile.getFile() : null;
	}

	/**
	 * Called when an {@link com.talvato.android.quinoa.lib.events.IHaveEventData} event occurs.
	 * <p/>
	 * Writes an event to a file using the {@link com.talvato.android.quinoa.lib.events.IWriteEventItems} object.
	 *
	 * @param source         Class that is the source of the event.
	 * @param iHaveEventData Event data.
	 */
	@Override
	public void onEventOccured(ISourceEventData source, IHaveEventData iHaveEventData) {
        // step 1: determine file to write to
		determineFileToWriteTo();

		// Write failures are traced and swallowed, so one bad event does not stop the caller.
		try {
            // step 2: write to file
			StringWriter output = new StringWriter();
			// The entry is built in memory first, so a failing writer leaves nothing partial in
			// the file.
			this.writer.write(output, source, iHaveEventData);
			this.eventItemFile.writeEntry(output.toString());

		} catch (Exception exception) {
			TRACER.traceError(exception);
		} catch (IncompatibleClassChangeError e) {
			// IncompatibleClassChangeError is not an Exception, so it needs its own clause to be
			// traced rather than thrown.
			TRACER.traceError(new Exception(e));
		}
	}

	/**
	 * Called when an {@link com.talvato.android.quinoa.lib.events.IHaveHighFrequencyEventData} event occurs.
	 * <p/>
	 * Writes an event to a file using the {@link com.talvato.android.quinoa.lib.events.IWriteEventItems} object.
	 *
	 * @param source              Class that is the source of the event.
	 * @param iHaveHighFrequencyEventData High frequency event data.
	 */
	@Override
	public void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData iHaveHighFrequencyEventData) {
		// step 1: determine file to write to
		determineFileToWriteTo();

		try {
			// step 2: write to file
			StringWriter output = new StringWriter();
			this.writer.write(output, source, iHaveHighFrequencyEventData);
			this.eventItemFile.writeEntry(output.toString());

		} catch (Exception exception) {
			TRACER.traceError(exception);
		}
	}

	/**
	 * Perform operations to rollover the file.
	 * <p/>
	 * The created file might or might not be used at the time (depending on the implementation).
	 *
	 * @param loadCreatedFile Whether the recorder should load the file for writing.
	 */
	@Override
	public void rolloverFile(boolean loadCreatedFile) {
		try {
			// Close errors are only traced, so a new file is still created.
			this.eventItemFile.close();
		} catch (IOException error) {
			TRACER.traceError(error);
		}
		this.eventItemFile.createNewFile(loadCreatedFile);
	}

}
