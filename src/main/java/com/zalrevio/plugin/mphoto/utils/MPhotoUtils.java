/*
 * Turns camera preview frames and local video files into images: a YUV region is round-tripped
 * through in-memory JPEG into a Bitmap, and a video's duration and an early frame are read, with
 * the frame optionally written out as a JPEG preview. The video result is carried by a small
 * immutable bean whose JSON form is what callers pass on.
 */
package com.zalrevio.plugin.mphoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MPhotoUtils {

    private static final String TAG = "MPhotoUtils";

    public static Bitmap getBitmapFromPreview(int left, int top, int right,
                                              int bottom, YuvImage image) {
        // Converts by way of JPEG: the region is compressed at quality 100 into memory, and those
        // bytes are decoded back to a Bitmap; e.g. (0,0,640,480) keeps a whole 640x480 frame.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Rect rect = new Rect(left, top, right, bottom);
        image.compressToJpeg(rect, 100, stream);
        return BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
    }

    public static VideoSourceBean extractSourceLocal(String src, String crop) throws IOException {
        long startTime = System.currentTimeMillis();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(src);
        // Duration stays the retriever's raw string in milliseconds, or null when the key is not
        // available.
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        L.i(TAG, "extractSource: duration=" + duration);
        // The time is in microseconds, so this asks for the frame nearest the very start; the
        // retriever is released right after, before any file work.
        Bitmap bitmap = mmr.getFrameAtTime(1l);
        mmr.release();
        if(bitmap != null && !TextUtils.isEmpty(crop)) {
            String outFile = FileUtils.getAbsolutePath(crop);
            File f = new File(outFile);
            if(!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            if(!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } else {
            // With no frame or no crop path the bean's path is null, and JSONObject.put with a
            // null value leaves previewPath out of toJson.
            crop = null;
        }
        L.i(TAG, "extractSource, bitmap= " + (bitmap == null?null:bitmap.getByteCount()));
        long endTime = System.currentTimeMillis();
        L.d(TAG, "extractSource() used time=" + (endTime - startTime)  + "ms");
        return new VideoSourceBean(crop, duration);
    }

    public static class VideoSourceBean {
        public final String path;
        public final String duration;
        public VideoSourceBean(String path, String duration) {
            this.path = path;
            this.duration = duration;
        }

        public JSONObject toJson() throws JSONException{
            JSONObject json = new JSONObject();
            json.put("duration", duration);
            json.put("previewPath", path);
            return json;
        }
    }
}
