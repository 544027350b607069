/*
 * Stands in for YuvImage.compressToJpeg under Robolectric: the requested rectangle is read from
 * the shadowed image's NV21 buffer pixel by pixel, each pixel becomes an ARGB colour, and the
 * bitmap's JPEG encoder writes the result to the stream.
 */
package com.zalrevio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The host's JPEG encoder for camera preview frames, which Robolectric lacks: NV21 pixels are
 * turned to RGB and handed to Bitmap's JPEG encoder (needs the native graphics mode).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int width = real.getWidth();
        int chroma = width * real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = yuv[y * width + x] & 255;
                // Interleaved V,U pairs follow the width*height luma bytes, one pair per 2x2
                // block, so row y/2 and the even column x&~1 locate it; for width 4, pixel (3,1)
                // reads V at 8+0+2=10 and U at 11.
                int at = chroma + y / 2 * width + (x & ~1);
                int v = (yuv[at] & 255) - 128;
                int u = (yuv[at + 1] & 255) - 128;
                argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(lum + 1.402 * v),
                        clamp(lum - 0.344 * u - 0.714 * v), clamp(lum + 1.772 * u));
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Clamps into 0..255, then truncates: 260.4 gives 255, -3 gives 0, 100.9 gives 100.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
