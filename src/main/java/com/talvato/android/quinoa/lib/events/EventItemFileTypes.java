package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.helpers.PathHelper;

import java.io.File;

/**
 * Possible file types to use.
 *
 *
 */
public enum EventItemFileTypes {

	/**
	 * File that needs to be annotated.
	 */
	TO_BE_ANNOTATED("vedf", "log"),

	/**
	 * Regular file.
	 */
	REGULAR("edf", "log"),

	/**
	 * File that is zipped.
	 */
	ZIPPED("edz", "gz");

	public String prefix;
	public String extension;

	EventItemFileTypes(String prefix, String extension) {
		this.prefix = prefix;
		this.extension = extension;
	}

	/**
	 * Get the file extension.
	 *
	 * @return The file extension.
	 */
	public String getExtension() {
		return this.extension;
	}

	/**
	 * Get the prefix for the file.
	 *
	 * @return The prefix.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Check whether a {@link java.io.File} is one of these file types.
	 *
	 * @param file File to check.
	 * @return Whether the file is one of the file types.
	 */
	public boolean is(File file) {
		// The character class splits on backslash, "|" and the platform separator, keeping only
		// the last segment as the name.
		String[] split = file.getName().split("[\\\\|" + File.separator + "]");
		String filename = split[split.length - 1];
		return is(filename);
	}

	/**
	 * Check whether a file is one of these file types.
	 *
	 * @param filename Name of the file.
	 * @return Whether the file is one of the file types.
	 */
	public boolean is(String filename) {
		// The extension match ignores case, but the prefix match does not. "vedf_x.log" is not
		// REGULAR because it does not start with "edf".
		return PathHelper.getFileExtension(filename).equalsIgnoreCase(extension) && filename.startsWith(prefix);
	}

}
