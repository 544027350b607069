/*
 * Runs PanaromaStitchUtils on generated frames under Robolectric's native graphics. start inits
 * the utility and registers a callback that queues each status code, and result blocks on that
 * queue for up to 120 s, because stitching and saving finish in the background. picture builds a
 * random block image and frame cuts one SIDE-wide part of it into an NV21 preview frame. Each test
 * saves frames with saveBitmap, then stitches or saves, then reads a status: 100 on success, -1
 * once the cache is deleted, and the stitcher's own status when the frames don't match.
 */
package com.zalrevio.plugin.mphoto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;

import com.zalrevio.ShadowYuvImage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The panorama example: preview frames cut, overlapping, from one picture are saved and stitched
 * by the native stitcher into a panorama wider than any frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class PanaromaStitchUtilsTest {
    /**
     * Frames are SIDE x SIDE pixels, and pictures are SIDE pixels tall.
     */
    private static final int SIDE = 400;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the registered callback from the background work and drained by result.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private PanaromaStitchUtils utils;

    @Before
    public void start() {
        utils = new PanaromaStitchUtils();
        utils.init(app);
        utils.registerPanaromaCallback(results::add);
    }

    @After
    public void stop() {
        // Releases what init set up so each test starts fresh.
        utils.destroy();
    }

    /** A picture of random coloured blocks, width x SIDE pixels. */
    private static int[] picture(int width, long seed) {
        Random random = new Random(seed);
        int[] pixels = new int[width * SIDE];
        // A grey ground; the random blocks give the stitcher features to match.
        Arrays.fill(pixels, 0xff808080);
        // One block per 150 pixels: for width 1000 that is 1000*400/150 = 2666 blocks.
        for (int n = 0; n < width * SIDE / 150; n++) {
            // Sides run 6 to 35 pixels, and the left and top bounds keep each block inside the
            // picture.
            int w = 6 + random.nextInt(30), h = 6 + random.nextInt(30);
            int left = random.nextInt(width - w), top = random.nextInt(SIDE - h), colour = 0xff000000 | random.nextInt();
            for (int y = top; y < top + h; y++) Arrays.fill(pixels, y * width + left, y * width + left + w, colour);
        }
        return pixels;
    }

    /** The SIDE-wide part of the picture from left, as the camera gives it: NV21, a quarter turn left. */
    private static YuvImage frame(int[] picture, int width, int left) {
        // NV21 holds a full luma plane of SIDE*SIDE bytes followed by interleaved V and U at half
        // resolution, 240000 bytes in all for SIDE 400.
        byte[] nv21 = new byte[SIDE * SIDE * 3 / 2];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                // Frame pixel (x, y) takes picture row x and column left+SIDE-1-y, which turns the
                // cut a quarter turn.
                int c = picture[x * width + left + SIDE - 1 - y];
                int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                // Luma from the usual BT.601 weights of red, green and blue.
                nv21[y * SIDE + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                // Chroma is sampled once per 2x2 block, V first and then U, each offset by 128.
                if (x % 2 == 0 && y % 2 == 0) {
                    nv21[SIDE * SIDE + y / 2 * SIDE + x] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
                    nv21[SIDE * SIDE + y / 2 * SIDE + x + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return new YuvImage(nv21, ImageFormat.NV21, SIDE, SIDE, null);
    }

    private int result() throws InterruptedException {
        return results.poll(120, TimeUnit.SECONDS);
    }

    @Test
    public void overlappingFramesGiveAPanoramaWiderThanAnyFrame() throws Exception {
        int width = 1000;
        int[] picture = picture(width, 1);
        // Frames start at 0, 200, 400 and 600, so each pair overlaps by 200 pixels; a start of 800
        // would run past width 1000.
        for (int left = 0; left + SIDE <= width; left += 200) utils.saveBitmap(frame(picture, width, left), SIDE, SIDE);
        File panorama = new File(app.getFilesDir(), "panorama.jpg");
        utils.stitchingInBackground(panorama.getPath());
        // 100 is the success status of a finished stitch.
        assertEquals(100, result());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(panorama.getPath(), bounds);
        System.out.println("panorama " + bounds.outWidth + "x" + bounds.outHeight + " from 4 frames " + SIDE + "x" + SIDE);
        // Wider than one frame plus one step proves that more than two frames were joined.
        assertTrue(bounds.outWidth > SIDE + 200);

        File cache = app.getExternalCacheDir();
        File saved = new File(app.getFilesDir(), "album/p.jpg");
        // Saving the final picture copies the stitched ss.jpg from the external cache, so the
        // lengths match.
        utils.saveFinalPicture(saved.getPath());
        assertEquals(100, result());
        assertEquals(new File(cache, "ss.jpg").length(), saved.length());

        utils.delCache();
        utils.stitchingInBackground(panorama.getPath());
        // With the cache deleted there is nothing left to stitch, and the callback gets -1.
        assertEquals(-1, result());
        assertFalse(new File(cache, "s1.jpg").exists());
        assertFalse(new File(cache, "ss.jpg").exists());
    }

    @Test
    public void framesThatDoNotOverlapGiveTheStitchersStatus() throws Exception {
        // Two pictures from different seeds share no features, so the frames can't be matched.
        utils.saveBitmap(frame(picture(SIDE, 2), SIDE, 0), SIDE, SIDE);
        utils.saveBitmap(frame(picture(SIDE, 3), SIDE, 0), SIDE, SIDE);
        utils.stitchingInBackground(new File(app.getFilesDir(), "none.jpg").getPath());
        // The callback passes on the stitcher's own non-success status, here 1.
        assertEquals(1, result());
    }

    @Test
    public void videoGivesItsDurationAndAFirstFramePreview() throws Exception {
        // Shadow metadata and a frame at time 1 stand in for the video file.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        ShadowMediaMetadataRetriever.addFrame("/sdcard/v.mp4", 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // The duration comes back as text, and the preview path stays relative to the files
        // directory.
        JSONObject video = MPhotoUtils.extractSourceLocal("/sdcard/v.mp4", "video/p.jpg").toJson();
        assertEquals("4200", video.getString("duration"));
        assertEquals("video/p.jpg", video.getString("previewPath"));
        assertEquals(32, BitmapFactory.decodeFile(new File(app.getFilesDir(), "video/p.jpg").getPath()).getWidth());

        // A video with no metadata gives a result whose path is null.
        assertNull(MPhotoUtils.extractSourceLocal("/sdcard/none.mp4", "video/q.jpg").path);
    }
}
