package com.talvato.android.quinoa.lib.helpers;

/**
 * Path and file name helpers.
 */
public final class PathHelper {

    private PathHelper() {
    }

    /**
     * @return The text after the file name's last dot, e.g. "gz" for "edz_1.gz", or "" if there
     * is none.
     */
    public static String getFileExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot == -1) {
            return "";
        }
        return filename.substring(dot + 1);
    }
}
