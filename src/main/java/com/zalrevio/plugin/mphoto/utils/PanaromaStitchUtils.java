/*
 * Collects rotated preview frames as numbered JPEGs in the external cache, hands them to a native
 * stitcher, and reports the outcome through one registered callback. init creates the cache
 * directory, the shared temp output file and a single worker thread. Each job (saving a frame,
 * stitching, copying the result, clearing the cache) is posted to that thread, so jobs run in call
 * order and the frame list and counter are only touched there. Reported codes are 100 on success,
 * -1 on failure or an empty frame list, or the native stitcher's own nonzero code. init must be
 * called before, and destroy after, any of the posting methods.
 */
package com.zalrevio.plugin.mphoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class PanaromaStitchUtils {

    private static final String TAG = "PanaromaStitchUtils";
    private File externalCacheDir;
    private ArrayList<String> imagePaths;  //拍照生成的图片文件路径集合
    private int count;  //拍照的张数, 用于图片文件的命名
    static {
        // Loads the native library that provides panaromaStitch when the class is first used.
        System.loadLibrary("mysoft-opencv-stitch");
    }

    private HandlerThread mThread;
    private Handler mHandler;
    private File mFinalTempFile;
    /**
     * Volatile so that a callback set or cleared on the caller's thread is seen by the worker
     * thread that invokes it.
     */
    private volatile OnPanaromaCallback mCallback;

    public interface OnPanaromaCallback {
        void onResult(int code);
    }

    public PanaromaStitchUtils() {
        imagePaths = new ArrayList<>();
        count = 0;
    }

    public void init(Context context) {
        externalCacheDir = context.getExternalCacheDir();
        if(!externalCacheDir.exists()) externalCacheDir.mkdirs();
        mFinalTempFile = new File(externalCacheDir, "ss.jpg");
        mThread = new HandlerThread("PanoromaStitchThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    private void reset() {
        this.count = 0;
        this.imagePaths.clear();
    }

    public void destroy() {
        if (mThread != null) {
            // quitSafely lets jobs that are already due run before the loop ends; older platforms
            // only have quit, which drops pending jobs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) mThread.quitSafely();
            else mThread.quit();
            mThread = null;
            mHandler = null;
        }
    }

    private String generateFileName() {
        // The counter is bumped before use, so names run s1.jpg, s2.jpg and so on; a save that
        // later fails still uses up its number.
        count++;
        return "s" + count + ".jpg";
    }

    public void saveBitmap(final YuvImage image, final int width, final int height) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                String dstPath = new File(externalCacheDir, generateFileName()).getAbsolutePath();
                try {
                    Bitmap origin = MPhotoUtils.getBitmapFromPreview(0, 0, width, height, image);
                    Matrix matrix = new Matrix();
                    // A 90° clockwise rotation swaps the sides, e.g. a 640x480 preview region is
                    // saved as 480x640.
                    matrix.postRotate(90);
                    Bitmap bitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(),
                            origin.getHeight(), matrix, true);
                    MBitmapUtils.bitmapSaveToFile(bitmap, dstPath, 100);
                    // The path is recorded only after the file is written, so a failed save leaves
                    // that frame out of the stitch.
                    imagePaths.add(dstPath);
                    MBitmapUtils.recycle(origin);
                    MBitmapUtils.recycle(bitmap);
                    long endTime = System.currentTimeMillis();
                    L.i(TAG, "saveBitmap: called cost time=" + (endTime - startTime) + "ms");
                } catch (IOException e) {
                    L.e(TAG, "IOException", e);
                }
            }
        });
    }

    public void saveFinalPicture(final String pictureUrl) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    // Copies whatever the last stitch left in ss.jpg; it must follow
                    // stitchingInBackground, and the single worker thread keeps that order when
                    // both are posted.
                    FileUtils.copy(mFinalTempFile.getAbsolutePath(), pictureUrl);
                    notifyPanaromaResult(100);
                    long end = System.currentTimeMillis();
                    L.i(TAG, "saveFinalPicture: complete=" + (end-start) + "ms");
                } catch (IOException e) {
                    L.e(TAG, "saveFinalPicture: ", e);
                    notifyPanaromaResult(-1);
                }
            }
        });
    }

    public void stitchingInBackground(final String finalPath) {
        // The start time is taken on the caller's thread, so the logged cost includes time spent
        // waiting behind earlier jobs.
        final long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int res = stitching(mFinalTempFile.getAbsolutePath());
                long endTime = System.currentTimeMillis();
                L.i(TAG, "stitching result: " + res + " cost time=" + (endTime-startTime) + "ms");
                if(res == 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(mFinalTempFile.getAbsolutePath());
                    // Trims 50 px from the left and right and 100 px from the top and bottom, e.g.
                    // a 3000x1200 panorama becomes 2900x1000, starting at (50,100).
                    Bitmap cropBmp = Bitmap.createBitmap(bitmap, 50, 100, bitmap.getWidth() -
                                    100, bitmap.getHeight() - 200);
                    try {
                        MBitmapUtils.bitmapSaveToFile(cropBmp, finalPath,100);
                    } catch (IOException e) {
                        L.e(TAG, "", e);
                        notifyPanaromaResult(-1);
                        return;
                    }
                    // 100 is reported only once the cropped file is written.
                    notifyPanaromaResult(100);
                } else {
                    // Native failure codes pass straight through to the callback.
                    notifyPanaromaResult(res);
                }
            }
        });
    }

    private int stitching(String dst) {
        // With no saved frames the result is -1, and the native code is not called.
        if(imagePaths.isEmpty()) return -1;
        File file = new File(dst);
        if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
        String[] srcs = new String[imagePaths.size()];
        // Takes a snapshot of the paths in capture order, because the native call takes an array.
        srcs = imagePaths.toArray(srcs);
        return panaromaStitch(srcs, dst);
    }

    public void delCache() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deleteTempFile();
                // Files are removed first, then the list and counter are cleared, so the next
                // capture restarts at s1.jpg.
                reset();
            }
        });
    }

    private void deleteTempFile() {
        Iterator<String> iterator = imagePaths.iterator();
        while (iterator.hasNext()) {
            File f = new File(iterator.next());
            if(f.exists()) f.delete();
        }
        if(mFinalTempFile != null && mFinalTempFile.exists()) {
            mFinalTempFile.delete();
        }
    }

    private int stitchTwo(String src0, String src1, String dst) {
        String[] srcs = new String[]{src0, src1};
        return panaromaStitch(srcs, dst);
    }

    /**
     * @return 0 认为拼接成功
     */
    private native int panaromaStitch(String[] src, String dst);

    public void registerPanaromaCallback(OnPanaromaCallback callback) {
        this.mCallback = callback;
    }

    public void unregisterPanaromaCallback(OnPanaromaCallback callback) {
        this.mCallback = null;
    }

    private void notifyPanaromaResult(int status) {
        if(mCallback != null) mCallback.onResult(status);
    }
}
