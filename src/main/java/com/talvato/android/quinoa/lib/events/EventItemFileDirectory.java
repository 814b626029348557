package com.talvato.android.quinoa.lib.events;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collection;

/**
 * A directory in which event item files are stored in.
 *
 *
 */
public class EventItemFileDirectory {

	public final File directory;

	/**
	 * Default constructor for an EventItemFileDirectory.
	 *
	 * @param directory The file directory.
	 */
	public EventItemFileDirectory(File directory) {
		this.directory = directory;
	}

	/**
	 * Get the file directory.
	 *
	 * @return The file directory.
	 */
	public File getDirectory() {
		return this.directory;
	}

	/**
	 * Get a list of event item files in a directory.
	 *
	 * @param eventItemFileTypes A list of file types to get.
	 * @return A list of filtered files.
	 */
	public Collection<File> getFiles(final EventItemFileTypes... eventItemFileTypes) {


		File[] files = this.directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {

				// With no types given nothing matches, and the result is empty.
				for (EventItemFileTypes eventItemFileType : eventItemFileTypes) {
					if (eventItemFileType.is(pathname.getName())) {
						return true;
					}
				}

				return false;
			}
		});

		// listFiles returns null when the path is not a readable directory, and this turns that
		// into an empty list.
		if (files == null) {
			files = new File[0];
		}

		// Arrays.asList returns a fixed-size list, so callers cannot add or remove elements.
		return Arrays.asList(files);
	}

	/**
	 * Get the absolute path to the directory.
	 *
	 * @return The absolute path to the directory.
	 */
	public String getPath() {
		return this.directory.getAbsolutePath();
	}
}
