package com.talvato.android.quinoa.lib.events;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * Represents a file to which event items are written to.
 *
 *
 */
public class EventItemFile {
	/**
	 * 28 * 128 = 3,584 characters written between automatic flushes.
	 */
	public static final int NUM_CHARACTERS_BEFORE_FLUSH = 28 * 128;
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes.
	 */
	public static final int MAX_FILE_SIZE_IN_BYTES = 3 * 1024 * 1024;
	public final int numCharactersBeforeFlush;
	public final int cutOffNumCharactersPerFile;
	public EventItemFileTypes eventFileType;
	public File file;
	public OutputStreamWriter writer;
	public EventItemFileDirectory dataDirectory;
	public IManageEventItemFiles iManageEventItemFiles;
	public long numCharactersWritten;
	public long numCharactersSinceLastFlush;

	/**
	 * Default constructor for an EventItemFile.
	 * <p/>
	 * This takes the directory to save the file in, the file type, the event item file manager,
	 * the max number of characters for each file, and the number of characters before a flush is
	 * needed.
	 *
	 * @param directory                  Event item file directory.
	 * @param eventFileType              File type for the file.
	 * @param iManageEventItemFiles      Interface for event of re-loading files in the case
	 *                                   of process death or restart.
	 * @param maxNumCharsWrittenPerFile  Maximum number of chars to write to file.
	 * @param numCharactersBeforeFlush   Number of chars to write to a file before
	 *                                   automatically flushing.
	 */
	public EventItemFile(EventItemFileDirectory directory, EventItemFileTypes eventFileType,
						 IManageEventItemFiles iManageEventItemFiles, int maxNumCharsWrittenPerFile,
						 int numCharactersBeforeFlush) {
		this.dataDirectory = directory;
		this.eventFileType = eventFileType;
		this.iManageEventItemFiles = iManageEventItemFiles;
		// The rollover threshold is half the given maximum, so 3,145,728 gives a cut-off of
		// 1,572,864 characters.
		this.cutOffNumCharactersPerFile = maxNumCharsWrittenPerFile / 2;
		this.numCharactersBeforeFlush = numCharactersBeforeFlush;
	}

	private void createStreamWriter() {
		try {
			// The file opens in append mode, so a reloaded file keeps its earlier entries.
			FileOutputStream os = new FileOutputStream(this.file, true);
			this.writer = new OutputStreamWriter(os);
			// The resumed count is the file's byte length halved, so a 2,000-byte file resumes at
			// 1,000 characters.
			this.numCharactersWritten = this.file.length() / 2;
			this.numCharactersSinceLastFlush = 0;
		} catch (IOException error) {
			// Clearing file makes isFileLoaded false, so the next write tries to load or create a
			// file again.
			this.file = null;
			throw new RuntimeException(error);
		}
	}

	private void openOrCreateFile(String filename) {
		try {
			this.file = new File(filename);
			// Generated names contain a random UUID, so an existing file at that path is treated
			// as an error rather than reused.
			if (!this.file.exists()) {
				// Make directory and create file.
				File dir = file.getParentFile();
				if (dir != null) {
					dir.mkdirs();
					file.createNewFile();
					this.numCharactersWritten = 0;
					this.numCharactersSinceLastFlush = 0;
				} else {
					throw new FileNotFoundException("Unable to create directories: " + dir.getAbsolutePath());
				}
			} else {
				throw new FileNotFoundException("Unable to open file " + filename);
			}
		} catch (IOException error) {
			this.file = null;
			throw new RuntimeException(error);
		}
	}

	/**
	 * Close the event item file.
	 * <p/>
	 * This flushes any remaining data to disk and closes the writer.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (this.writer != null) {
			this.writer.flush();
			this.writer.close();
			this.writer = null;
		}
		this.file = null;
	}

	/**
	 * Create a new data file to write event items in to.
	 * <p/>
	 * The parameter determines whether the writer for the file should be opened or not.
	 *
	 * @param openStream Whether the stream to the file should be opened.
	 */
	public void createNewFile(boolean openStream) {

		String filename = generateFileName();
		// The name is saved before the file exists. A manager that checks existence, as
		// EventItemFileManagerPersistent does, clears it if creation then fails.
		this.iManageEventItemFiles.saveCurrentFileName(filename);

		openOrCreateFile(filename);
		if (openStream) {
			createStreamWriter();
		} else {
			// With openStream false the new file is left empty and closed and file is null. The
			// next load finds it through the saved name.
			try {
				this.close();
			} catch (IOException error) {
				Log.e("EventItemFile", "Error closing file", error);
			}
		}
	}

	/**
	 * Determines whether the file can be closed or not.
	 * <p/>
	 * A file cannot be closed if it has not been written to enough.
	 *
	 * @return Whether the file can be closed.
	 */
	public boolean fileCanBeClosed() {
		// Returns true when there is no file, when the file was deleted, or when the cut-off is
		// reached. The recorder then rolls over.
		return this.file == null || !this.file.exists() || (this.numCharactersWritten >= this.cutOffNumCharactersPerFile);
	}

	/**
	 * Flush the data held in the buffer to disk.
	 *
	 * @throws IOException
	 */
	public void flush() throws IOException {
		this.writer.flush();
		this.numCharactersSinceLastFlush = 0;
	}

	/**
	 * Generates a unique file name.
	 *
	 * @return The file name.
	 */
	public String generateFileName() {
		return this.dataDirectory.getPath() + File.separator + this.eventFileType.getPrefix() + "_" + UUID.randomUUID().toString() + "." + this.eventFileType.getExtension();
	}

	/**
	 * Get the file handler for the event item file.
	 *
	 * @return The file.
	 */
	public File getFile() {
		return this.file;
	}

	/**
	 * Get the number of characters written to the file since it was last flushed.
	 *
	 * @return The number of characters written to the file since it was last flushed.
	 */
	public long getNumCharactersSinceLastFlush() {
		return this.numCharactersSinceLastFlush;
	}

	/**
	 * Get the number of characters written to the file.
	 *
	 * @return The number of characters written to the file.
	 */
	public long getNumCharactersWritten() {
		return this.numCharactersWritten;
	}

	/**
	 * Checks whether a file has been loaded or not.
	 *
	 * @return Whether a file has been loaded or not.
	 */
	public boolean isFileLoaded() {
		return this.file != null;
	}

	/**
	 * Loads an existing file from disk.
	 */
	public void loadExistingFileOrCreateNewFile() {
		// The manager returns null when no name is saved or when the saved file is gone.
		file = this.iManageEventItemFiles.getCurrentFile();
		if (file == null ) {
			createNewFile(true);
		} else {
			createStreamWriter();
		}
	}

	/**
	 * Write an entry to the event item file.
	 *
	 * @param entry The entry to write to the file.
	 * @return Whether the entry was written to the file.
	 */
	public boolean writeEntry(String entry) {
		try {
			if (this.writer != null) {
				this.writer.write(entry);
				this.writer.write("\n");

				// 1 is added to the length for new line character
				int entryLength = entry.length() + 1;
				// The check counts the entry already written, so the flush covers it too. For
				// example, 3,500 pending plus an 84-character entry (85 with the newline) reaches
				// 3,584 and flushes.
				this.numCharactersSinceLastFlush += entryLength;
				if (this.numCharactersSinceLastFlush >= this.numCharactersBeforeFlush) {
					flush();
				}

				this.numCharactersWritten += entryLength;
				return true;
			}
		} catch (IOException error) {
			// As on open failure, file is cleared so the next write loads or creates a file.
			this.file = null;
			throw new RuntimeException(error);
		}

		// With no open writer the entry is dropped and false is returned, with no exception.
		return false;
	}
}
