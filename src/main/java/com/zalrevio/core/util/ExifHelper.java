/*
 * Reads the EXIF orientation tag of an image file and turns it into a rotation of 0, 90, 180 or
 * 270 degrees.
 */
package com.zalrevio.core.util;

import android.media.ExifInterface;

import java.io.IOException;

public final class ExifHelper {
    private ExifHelper() {
    }

    /**
     * The rotation in degrees that the photo's EXIF orientation asks for; 0 when it has none.
     */
    public static int getOrientation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which gives 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored orientations, such as a horizontal flip or a transpose, and unknown
                // values all give 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file also gives 0, the same as a photo needing no turn.
            return 0;
        }
    }
}
