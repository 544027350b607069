/*
 * Gives the app's images and temporary download folders, creating them when missing.
 */
package com.zalrevio.core.util;

import android.content.Context;

import java.io.File;

/**
 * The app's own folders, made when missing.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    private static File dir(Context context, String name) {
        // The external files dir is null when shared storage is unavailable; the internal files
        // dir is used instead.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), name);
        // The result of mkdirs is ignored, so the returned folder may not exist if creating it
        // failed.
        dir.mkdirs();
        return dir;
    }

    public static File getImagesDir(Context context) {
        return dir(context, "images");
    }

    public static File getTempDownloadDir(Context context) {
        return dir(context, "download_temp");
    }
}
