/*
 * Bitmap helpers that decode a file, save a bitmap to disk, squeeze it to a byte budget, rotate it
 * and free it.
 */
package com.zalrevio.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MBitmapUtils {
    private MBitmapUtils() {
    }

    public static Bitmap decodeFile(String path) {
        // Null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as JPEG at the given quality (PNG when the path ends in .png).
     */
    public static void bitmapSaveToFile(Bitmap bitmap, String path, int quality) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // The extension check ignores case, so "A.PNG" saves as PNG; PNG is lossless and ignores
        // the quality value.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A failed compress becomes an IOException, and the file may already exist, partly
            // written or empty.
            if (!bitmap.compress(format, quality, out)) throw new IOException("compress failed: " + path);
        }
    }

    /**
     * JPEG bytes of the bitmap, the quality lowered until they fit in targetKb kilobytes.
     */
    public static byte[] getBitmapTargetSize(Bitmap bitmap, int targetKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // For targetKb 100 the limit is 102400 bytes; quality falls by 10 from 100 and stops at
        // 10, so after at most ten encodings the bytes may still be over the limit.
        while (out.size() > targetKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        // Returns the very same object for 0 or null; otherwise a new bitmap, and the caller
        // recycles the old one when it is no longer needed.
        if (degrees == 0 || bitmap == null) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the result; a turn of 90 or 270 swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void recycle(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so repeat calls do nothing.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
