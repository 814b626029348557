/*
 * Gzips one file into another by streaming it through a fixed buffer into a GZIPOutputStream.
 */
package com.talvato.android.quinoa.lib.helpers;

import com.talvato.android.quinoa.lib.Tracer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * File operations.
 */
public class FileUtil {
    public static final Tracer TRACER = new Tracer("FileUtil");

    /**
     * Gzips the source file into the destination file. Failures are traced.
     */
    public void zipIt(String sourceFile, String destinationFile) {
        // Bytes per read; the size affects only speed, not the output.
        byte[] buffer = new byte[8192];
        // Closing the gzip stream at the end of the block writes its trailer, so the output is
        // complete only after the try ends.
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(destinationFile))) {
            int read;
            // read returns -1 at end of file, which stops the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The IOException is traced, not thrown, so the method returns normally on failure.
            TRACER.traceError(e);
        }
    }
}
