package com.talvato.android.quinoa.lib.events;

import java.io.File;

/**
 * Keeps track of the file a recorder writes to, so it can be picked up again after a restart.
 */
public interface IManageEventItemFiles {

	/**
	 * @return The current file, or null if none is saved or it no longer exists.
	 */
	File getCurrentFile();

	String getCurrentFileName();

	void resetFileName();

	void saveCurrentFileName(String filename);
}
