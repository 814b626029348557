package com.talvato.android.quinoa.lib.events;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;

import java.io.File;

/**
 * Saves information about current file to persistent store.
 *
 *
 */
public class EventItemFileManagerPersistent implements IManageEventItemFiles {
	public static final String EVENT_DATA_FILE_STORE = "IManageEventItemFiles";
	public static final String FILE_PREFIX = "file_";
	public String componentName;
	public SharedPreferences reader;

	/**
	 * Default constructor for an EventItemFileManagerPersistent.
	 *
	 * @param context       {@link com.talvato.android.quinoa.lib.QuinoaContext} Application specific context.
	 * @param componentName Name of the component.
	 */
	public EventItemFileManagerPersistent(QuinoaContext context, String componentName) {
		// The store name and key prefix make up the saved layout. Changing either makes names
		// saved earlier unreadable, and getCurrentFile returns null.
		this.reader = context.getMultiProcessSharedPreferences(EVENT_DATA_FILE_STORE);
		this.componentName = componentName;
	}

	/**
	 * Returns the current file that the recorder is logging events to.
	 *
	 * @return The current file that the event item recorder is logging to.
	 */
	@Override
	public File getCurrentFile() {
		String path = getCurrentFileName();
		if (path == null) {
			return null;
		}

		File file = new File(path);
		if (file.exists()) {
			return file;
		}

		// if the file is not there, reset the value to null...
		this.resetFileName();
		// The stale name has just been removed, so later calls return null without checking the
		// disk.
		return null;
	}

	/**
	 * Returns name of the current file that the recorder is logging events to.
	 *
	 * @return Name of the current file that the recorder is logging events to.
	 */
	@Override
	public String getCurrentFileName() {
		// There is one key per component, for example "file_location", so each component tracks
		// its own current file.
		return this.reader.getString(FILE_PREFIX + this.componentName, null);
	}

	/**
	 * Resets the file name that the recorder is logging to.
	 */
	@Override
	public void resetFileName() {
		// apply() updates the in-memory preferences at once and writes to disk in the background;
		// no result is checked.
		this.reader.edit().remove(FILE_PREFIX + this.componentName).apply();
	}

	/**
	 * Saves the current file name that the recorder is logging to.
	 *
	 * @param filename File name of the file that the recorder is logging to.
	 */
	@Override
	public void saveCurrentFileName(String filename) {
		this.reader.edit()
				.putString(FILE_PREFIX + this.componentName, filename)
				.apply();

	}
}
