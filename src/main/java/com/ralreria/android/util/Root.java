/*
 * Checks the build tags and a fixed list of file paths, and returns true on the first match.
 */
package com.ralreria.android.util;

import android.os.Build;

import java.io.File;

/**
 * Guesses root from what the device shows; nothing is run.
 */
public final class Root {

    /**
     * Only the existence of these files is checked; whether they can be executed is not.
     */
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su" };

    /**
     * True for a build signed with test-keys, or when an su binary is in one of the usual folders.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        // Build.TAGS is checked for null before use; a release build normally carries release-keys
        // and does not match.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // The first path that exists ends the search with true; a device with none of the
            // paths and no test-keys tag gives false.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
