package com.com.obsessive.zbar;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Opens the back camera (the first one when none faces back) and keeps its preview resolution.
 */
public class CameraManager {
    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized void openDriver() throws IOException {
        if (camera != null) return;
        int count = Camera.getNumberOfCameras();
        if (count == 0) throw new IOException("no camera");
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) id = i;
        }
        camera = Camera.open(id);
        if (camera == null) throw new IOException("camera " + id + " not opened");
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
    }

    public Camera getCamera() {
        return camera;
    }

    /** The preview size: x is its width, y its height, as the sensor delivers frames. */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    public synchronized void closeDriver() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
