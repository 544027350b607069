/*
 * Static helpers for the bundled page. getWwwDir names the www folder under the app's private
 * files directory, and unZip writes each entry of a zip stream below a given folder, making
 * folders as it goes.
 */
package com.zalrevio.core.utils;

import android.content.Context;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileManager {
    private static final String TAG = "FileManager";

    private FileManager() {
    }

    /**
     * Where the bundled page is unpacked.
     */
    public static String getWwwDir(Context context) {
        // Only builds the path; nothing is created here, so the folder may not exist yet.
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    /**
     * Unpacks the zip stream into dir; false when it fails.
     */
    public static boolean unZip(InputStream is, String dir) {
        // Try-with-resources closes the zip stream, and with it the caller's stream, on success
        // and on failure.
        try (ZipInputStream zip = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come before its folder entry, or with no folder entry at all,
                // so its parent folders are made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // The zip stream yields only the current entry's bytes until getNextEntry is
                    // called, so copy writes just this file.
                    FileUtils.copy(zip, out);
                }
            }
            return true;
        } catch (IOException e) {
            L.e(TAG, "unZip", e);
            // Files already written before the failure stay on disk.
            return false;
        }
    }
}
