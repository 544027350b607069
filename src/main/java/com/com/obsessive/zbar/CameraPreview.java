/*
 * Shows the camera preview on a SurfaceView and, each time the surface is sized or resized,
 * restarts the preview in portrait with the given frame and autofocus callbacks. The camera
 * arrives already opened, and this view neither opens nor releases it.
 */
package com.com.obsessive.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrevio.core.L;

import java.io.IOException;

/**
 * The camera's preview surface: once it is shown, the preview starts (turned to portrait) with the
 * frame and focus callbacks.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Registering this view as the holder's callback is what makes surfaceChanged run; without
        // it the preview never starts.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // Stops any running preview so the orientation, display and frame callback are set
            // anew before it restarts on the new surface.
            camera.stopPreview();
            // 90 degrees turns the landscape sensor image upright on a portrait screen; it changes
            // only what is drawn, not the frame data the preview callback receives.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Focus is asked for once, after startPreview, because autoFocus needs a running
            // preview.
            camera.autoFocus(autoFocusCallback);
        } catch (IOException | RuntimeException e) {
            // A failure is only logged, so the preview stays stopped until the surface changes
            // again.
            L.d("CameraPreview", "预览失败" + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the screen releases the camera (CameraManager.closeDriver)
    }
}
