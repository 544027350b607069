/*
 * Resolves paths from the page to absolute file paths, checks whether a file exists, and copies
 * files or streams in 8 KB chunks.
 */
package com.zalrevio.core.util;

import android.text.TextUtils;

import com.zalrevio.core.MApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the paths the page hands in.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * "file://" URLs lose their scheme, absolute paths stay, and a relative path is taken under the
     * app's files dir.
     */
    public static String getAbsolutePath(String path) {
        // Null or empty is returned unchanged.
        if (TextUtils.isEmpty(path)) return path;
        if (path.startsWith("file://")) path = path.substring("file://".length());
        if (path.startsWith("/")) return path;
        return new File(MApplication.getApplication().getFilesDir(), path).getAbsolutePath();
    }

    public static boolean isExistFile(String path) {
        // An empty path is false without touching the disk; an existing directory also counts as
        // true.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static void copy(String srcPath, String dstPath) throws IOException {
        File dst = new File(dstPath);
        if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
        // Both streams are closed here even when the copy fails; a missing source throws
        // FileNotFoundException before anything is written.
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    /**
     * Leaves both streams open; the caller closes them.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
