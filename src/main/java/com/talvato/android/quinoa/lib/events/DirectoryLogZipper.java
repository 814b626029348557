package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.helpers.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

/**
 * Compresses log files in a given directory.
 *
 */
public class DirectoryLogZipper {
	/**
	 * This lock is static, so all zipper instances share it and only one compression run proceeds
	 * at a time in the process.
	 */
	public static final Object LOCK = new Object();
	public final File directory;
	public final String appId;
	public final String userId;
	public final EventItemFileTypes eventFileType;

	/**
	 * Default constructor for the directory log zipper.
	 * <p/>
	 * This takes the path to a directory, the app id and the user id.
	 *
	 * @param directory
	 * @param appId
	 * @param userId
	 */
	public DirectoryLogZipper(File directory, String appId, String userId) {
		this.directory = directory;
		this.appId = appId;
		this.userId = userId;
		this.eventFileType = EventItemFileTypes.ZIPPED;
	}

	private File createNewZip() {
		// Dots are stripped from the app id, so "com.example.app" becomes "comexampleapp"; the
		// random UUID keeps each archive name unique.
		String dataId = appId.replace(".", "") + "_" + userId + "_" + UUID.randomUUID().toString();
		return new File(this.directory, this.eventFileType.getPrefix() + "_" + dataId + "." + this.eventFileType.getExtension());
	}

	/**
	 * Compresses all the files in a given directory.
	 *
	 * @param filesToZip The files to compress.
	 * @param fileUtil   Implementation of {@link FileUtil} utility functions for file I/O.
	 */
	public void compressDirectory(Collection<File> filesToZip, FileUtil fileUtil) {
		// An empty collection returns here without taking the lock.
		if (filesToZip.size() == 0) {
			return;
		}

		synchronized (LOCK) {
			for (File file : filesToZip) {
				// Each input file gets its own archive, not one archive for the whole directory.
				File zip = createNewZip();
				fileUtil.zipIt(file.getAbsolutePath(), zip.getAbsolutePath());

				// delete uncompressed file
				file.delete();
			}
		}
	}
}
