/*
 * Static file helpers: reading a file or a stream fully into a string, and deleting a file or
 * folder recursively.
 */
package android.liqucn.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public final class FileUtil {

    private FileUtil() {
        //no instance
    }

    /**
     * Reads the whole file as text in the given charset.
     */
    public static String toString(File file, String charset) throws IOException {
        // This overload opens the stream itself, so it closes it in finally, even when reading or
        // decoding throws.
        InputStream is = new FileInputStream(file);
        try {
            return toString(is, charset);
        } finally {
            is.close();
        }
    }

    /**
     * Reads the stream to its end. The stream is left open for the caller to close.
     */
    public static String toString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KB chunks and copies only count bytes of each read, since the last chunk is
        // usually short.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoding happens once, at the end. A multi-byte character split across two chunks is
        // therefore not broken.
        return out.toString(charset);
    }

    /**
     * Deletes a file, or a folder together with all it holds. A missing file is ignored.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            // listFiles gives null when the folder cannot be listed. Then only the delete below is
            // tried, and a folder that is not empty stays.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // Children are deleted first, since a folder must be empty to be deleted. A failed delete
        // is not reported.
        file.delete();
    }

}
