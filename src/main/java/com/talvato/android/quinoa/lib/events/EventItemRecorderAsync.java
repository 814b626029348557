package com.talvato.android.quinoa.lib.events;

import android.util.Log;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.helpers.ImmediateMessageHandler;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The EventItemRecorder in an asynchronous form.
 * <p/>
 * This class asynchronously offloads all calls to the event item recorder into a message
 * handler thread. This means that calling the event item recorder from the main/UI thread
 * will not cause the thread to become blocked.
 * <p/>
 *
 */
public class EventItemRecorderAsync extends ImmediateMessageHandler<EventItemRecorderHandlerMessage> implements IRecordEventItems {

	public static final Tracer TRACER = new Tracer("EventItemRecorderAsync");
	public final static int MAX_LOG_RAND_VALUE = 10;
	/**
	 * Seeded from the clock and used only to sample trace output.
	 */
	public static final Random LOG_RANDOM = new Random(System.currentTimeMillis());

	public final IRecordEventItems innerRecorder;

	/**
	 * Incremented before each message is queued and decremented as messages are handled.
	 */
	public final AtomicInteger size;

	/**
	 * Default constructor for the asynchronous event item recorder.
	 *
	 * @param innerRecorder #IRecordEventItems The event item recorder to offload events to.
	 */
	public EventItemRecorderAsync(IRecordEventItems innerRecorder) {
		super("EventDataRecorderHandler");
		this.innerRecorder = innerRecorder;
		size = new AtomicInteger(0);
	}

	/**
	 * Asynchronously close the file which is attached to this event item recorder.
	 */
    @Override
	public void closeFile() {
		// CLOSE_FILE is one shared instance and carries no event data.
		size.incrementAndGet();
		sendMessage(EventItemRecorderHandlerMessage.CLOSE_FILE);
	}

	/**
	 * Pass-through methods for retrieving the file handler which is attached to this event item recorder.
	 *
	 * @return The file handler which is attached to this event item recorder.
	 */
    @Override
	public File getActiveFile() {
		// This runs on the caller's thread, not the handler thread, so it can return a file that
		// queued messages are about to close or replace.
		return this.innerRecorder.getActiveFile();
	}

	/**
	 * An asynchronous wrapper for onEventOccured method.
	 * <p/>
	 * Offloads the event item recorder method to the message handler thread to be performed
     * asynchronously.
	 *
	 * @param source         Class that is the source of the event.
	 * @param iHaveEventData Event data.
	 * */
    @Override
	public void onEventOccured(ISourceEventData source, IHaveEventData iHaveEventData) {
		size.incrementAndGet();
		sendMessage(new EventItemRecorderHandlerMessage(source, iHaveEventData));
	}

	/**
	 * An asynchronous wrapper for onEventOccurred method.
	 * <p/>
	 * Offloads the event item recorder method to the message handler thread to be performed
	 * asynchronously.
	 *
	 * @param source                      Class that is the source of the event.
	 * @param iHaveHighFrequencyEventData High frequency event data.
	 * */
	@Override
	public void onEventOccurred(ISourceEventData source, IHaveHighFrequencyEventData iHaveHighFrequencyEventData) {
		size.incrementAndGet();
		sendMessage(new EventItemRecorderHandlerMessage(source, iHaveHighFrequencyEventData));
	}

	/**
	 * Execute the relevant event item recorder functions to handle logging of events to a text file.
	 *
	 * @param message The message that contains the information to be handled.
	 */
    @Override
	public void receiveMessage(EventItemRecorderHandlerMessage message) {
		// This is decremented for every message, as each one is counted when sent.
		size.decrementAndGet();
		// A close, or a rollover without reopening, falls through to stopListeningForMessages.
		// Only events and rollovers that reopen a file return early.
		if (message.closeFile()) {
            TRACER.trace("Close File");
			this.innerRecorder.closeFile();
		} else if (message.rolloverFile()) {
            TRACER.trace("Rollover File");
			this.innerRecorder.rolloverFile(message.openNewFileAfterRollover());
			if (message.openNewFileAfterRollover()) {
				return;
			}
		} else {
            // nextInt(10) yields 0 to 9, so the values 0 and 1 trace about 2 in 10 events.
            if (LOG_RANDOM.nextInt(MAX_LOG_RAND_VALUE) < 2) {
                if (message.getiHaveEventData() != null) {
                    TRACER.trace("Record event (" + message.getSource().getName() + "): " + message.getiHaveEventData());
                } else if (message.getiHaveHighFrequencyEventData() != null) {
                    TRACER.trace("Record high frequency event (" + message.getSource().getName() + "): " + message.getiHaveHighFrequencyEventData());
                }
            }
			try {
				// A message with neither data field set records nothing and still returns.
				if (message.getiHaveEventData() != null) {
					this.innerRecorder.onEventOccured(message.getSource(), message.getiHaveEventData());
				} else if (message.getiHaveHighFrequencyEventData() != null) {
					this.innerRecorder.onEventOccurred(message.getSource(), message.getiHaveHighFrequencyEventData());
				}
			} catch (Exception e) {
				// The exception itself is not logged, and the handler keeps receiving messages.
				Log.w("EventItemRecorderAsync", "Error saving file");
			}
			return;
		}
		stopListeningForMessages();
	}

	/**
	 * An asynchronous wrapper for the rollOverFile method.
	 * <p/>
	 * The recorder is sent a message to be handled on the handler thread.
	 *
	 * @param loadCreatedFile If the newly created file should be loaded for writing to.
	 * @see {@link com.talvato.android.quinoa.lib.events.IRecordEventItems#rolloverFile(boolean)}
	 */
    @Override
	public void rolloverFile(boolean loadCreatedFile) {
		size.incrementAndGet();
		sendMessage(new EventItemRecorderHandlerMessage(true, loadCreatedFile));
	}

	public int size() {
		return size.get();
	}

}
