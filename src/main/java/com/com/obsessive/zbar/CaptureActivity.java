/*
 * A portrait barcode scanning screen built on ZBar. onResume opens the camera through
 * CameraManager and attaches a CameraPreview wired to previewCb and autoFocusCB. Each preview
 * frame is rotated a quarter turn, cropped to the on-screen scan frame via initCrop and scanned.
 * The first decoded text is sent as a local "barcode.success.action" broadcast with extra "msg",
 * returned as the activity result, and ends the screen. The back button and the fail link send
 * cancel and fail broadcasts instead. onPause turns the torch off and closes the camera; it is
 * reopened on the next resume.
 */
package com.com.obsessive.zbar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

import java.lang.reflect.Field;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CaptureActivity extends Activity {

    static {
        // Runs once when the class is initialized, before any ImageScanner is created.
        System.loadLibrary("iconv");
    }

    private boolean isFlash = false;

    private CameraPreview mPreview;
    private Camera mCamera;
    private CameraManager mCameraManager;

    private Handler autoFocusHandler;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;
    private ImageView scanLine;
    private boolean isFiristCreate = true;
    /**
     * Stops a second success broadcast when more frames arrive after finish() has been requested.
     */
    private boolean barcodeScanned;

    private FrameLayout scanPreview;

    private ImageView mFlashImg;
    private Rect mCropRect = null;
    private ImageScanner mImageScanner = null;
    private TextView mScanFailTv;

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            Camera.Size size = camera.getParameters().getPreviewSize();

            // Only the first width*height bytes are rotated, which is the luminance plane in the
            // default NV21 preview format. The rest of rawYuv stays zero, and the Y800 image reads
            // only luminance.
            byte[] rawYuv = new byte[data.length];

            // 将预览数据顺时针旋转90度
            for (int i = 0; i < size.height; i++) {
                for (int j = 0; j < size.width; j++) {
                    // The pixel at row i, column j moves to row j, column height-1-i of an image
                    // that is height wide. For a 640x480 frame, pixel (0,0) lands at index 479,
                    // the end of the first rotated row.
                    rawYuv[size.height * j + size.height - i - 1] = data[size.width * i + j];
                }
            }

            // 旋转后交换宽高

            int tmp = size.width;
            size.width = size.height;
            size.height = tmp;

            // The crop is recomputed on every frame from the current layout. mCropRect must be set
            // before setCrop below.
            initCrop();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(rawYuv);

            barcode.setCrop(mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());

            // A nonzero result means symbols were reported. The loop keeps the data of the last
            // symbol in the set.
            int result = mImageScanner.scanImage(barcode);

            String resultStr = null;

            if (result != 0) {
                SymbolSet syms = mImageScanner.getResults();
                for (Symbol sym : syms) {
                    resultStr = sym.getData();
                }
            }

            if (!TextUtils.isEmpty(resultStr) && !barcodeScanned) {
                Intent intent = new Intent();
                intent.putExtra("msg", resultStr);
                intent.setAction("barcode.success.action");
                // The result is delivered twice, once as a local broadcast and once as the
                // activity result with the same intent. barcodeScanned is set after finish(),
                // which does not stop the rest of this method.
                LocalBroadcastManager.getInstance(CaptureActivity.this).sendBroadcast(intent);
                CaptureActivity.this.setResult(Activity.RESULT_OK,intent);
                finish();
                barcodeScanned = true;
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The next focus is scheduled 1000 ms later whether or not focusing succeeded, which
            // keeps a continuous focus loop going.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        @Override
        public void run() {
            // onPause clears mCamera, so a runnable still pending after pause ends the loop
            // instead of calling the closed camera.
            if (mCamera != null)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout("mbarcode_activity_qr_scan"));
        // The frame rotation in previewCb and the swapped resolution axes in initCrop assume this
        // portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        findViewById();

        initViews();

    }

    private void findViewById() {

        scanPreview = (FrameLayout) findViewById(ResourceUtils.id("capture_preview"));
        scanContainer = (RelativeLayout) findViewById(ResourceUtils.id("capture_container"));
        scanCropView = (RelativeLayout) findViewById(ResourceUtils.id("capture_crop_view"));
        scanLine = (ImageView) findViewById(ResourceUtils.id("capture_scan_line"));
        mFlashImg = (ImageView) findViewById(ResourceUtils.id("img_flash"));
        mScanFailTv = (TextView) findViewById(ResourceUtils.id("scan_fail"));
        mScanFailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        mScanFailTv.getPaint().setAntiAlias(true);// 抗锯齿
        ((TextView) findViewById(ResourceUtils.id(this,"tv_title"))).setText("二维码");
        // The optional "txt" extra replaces the hint text. Without it the layout's text stays.
        if(!TextUtils.isEmpty(getIntent().getStringExtra("txt"))){
            ((TextView) findViewById(ResourceUtils.id(this,"tv_text"))).setText(getIntent().getStringExtra("txt"));
        }
        findViewById(ResourceUtils.id(this,"btn_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("barcode.cancel.action");
                LocalBroadcastManager.getInstance(CaptureActivity.this).sendBroadcast(intent);
                finish();
            }
        });
        mScanFailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("barcode.fail.action");
                LocalBroadcastManager.getInstance(CaptureActivity.this).sendBroadcast(intent);
                finish();
            }
        });

        // The flash toggle is shown only when the "isShowSwitch" extra is true. onPause still
        // calls setFlashMode either way.
        if(getIntent().getBooleanExtra("isShowSwitch",false)){
            mFlashImg.setVisibility(View.VISIBLE);
            mFlashImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFlash) {
                        isFlash = true;
                    } else {
                        isFlash = false;
                    }
                    // The toggle is applied at once. If the camera is not open, only isFlash
                    // changes.
                    setFlashMode();
                }
            });
        }

    }

    @SuppressWarnings("ResourceType")
    private void addEvents() {

    }

    private void initViews() {

        // 初始化解码配置
        mImageScanner = new ImageScanner();
        // ZBar samples every third column and every third row of the image.
        mImageScanner.setConfig(0, Config.X_DENSITY, 3);
        mImageScanner.setConfig(0, Config.Y_DENSITY, 3);

        autoFocusHandler = new Handler();
        // Created once per activity. The driver it wraps is opened in onResume and closed in
        // onPause.
        mCameraManager = new CameraManager(this);

        // 实例化一个动画效果，实现扫描横线上下移动的效果
        TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.85f);
        mAnimation.setDuration(3000);// 动画持续时间3000ms
        mAnimation.setRepeatCount(Animation.INFINITE);// 无限重复
        // The scan line moves from the top of its parent down to 85% of the parent's height and
        // back, each leg taking 3000 ms.
        mAnimation.setRepeatMode(Animation.REVERSE);
        scanLine.startAnimation(mAnimation);

    }

    private void openCamer() {

        try {
            mCameraManager.openDriver();
            mCamera = mCameraManager.getCamera();
            // Drops the preview from the previous resume so that only one preview is ever
            // attached.
            if (mPreview != null) {
                scanPreview.removeView(mPreview);
            }
            mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
            scanPreview.addView(mPreview);
        } catch (Exception e) {
            L.d("CaptureActivity", "无法启动二维码扫描"+e.getMessage());
            Toast.makeText(this, "无法启动二维码扫描", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        openCamer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The torch must be turned off while mCamera is still set, because setFlashMode returns
        // early on null. Resetting isFlash also makes each resume start with the flash off.
        isFlash = false;
        setFlashMode();
        // Clearing mCamera before closing the driver stops the autofocus runnable.
        mCamera = null;
        mCameraManager.closeDriver();
    }

    /**
     * Maps the crop view's rectangle from container pixels to the rotated preview image. The
     * camera resolution's x and y are swapped to match the rotation. For example, a 1280x720
     * camera gives a 720x1280 image; in a 1080x1920 container a crop left of 180 and width of 720
     * become x = 180*720/1080 = 120 and width = 480. containerWidth and containerHeight must be
     * nonzero, which means layout must have happened, or the integer division throws.
     */
    private void initCrop() {
        int cameraWidth = mCameraManager.getCameraResolution().y;
        int cameraHeight = mCameraManager.getCameraResolution().x;

        /** 获取布局中扫描框的位置信息 */
        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // getLocationInWindow counts from the top of the window. Subtracting the status bar height
        // turns this into a container-relative y, on the assumption that the container starts just
        // below the status bar.
        int cropTop = location[1] - getStatusBarHeight();

        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();

        /** 获取布局容器的宽高 */
        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        /** 计算最终截取的矩形的左上角顶点x坐标 */
        int x = cropLeft * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的左上角顶点y坐标 */
        int y = cropTop * cameraHeight / containerHeight;

        /** 计算最终截取的矩形的宽度 */
        int width = cropWidth * cameraWidth / containerWidth;
        /** 计算最终截取的矩形的高度 */
        int height = cropHeight * cameraHeight / containerHeight;

        /** 生成最终的截取的矩形 */
        mCropRect = new Rect(x, y, width + x, height + y);

    }

    /**
     * Reads the platform's internal status_bar_height dimension through reflection. Any failure
     * returns 0, which leaves the crop top unshifted.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * 设置闪光灯模式
     */
    private void setFlashMode() {
        // 相机未能打开时不处理
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameter = mCamera.getParameters();
        if (isFlash) {
            // Torch mode keeps the light on continuously instead of flashing once per picture.
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);// 开启
            mFlashImg.setBackgroundResource(ResourceUtils.drawable( "mbarcode_scan_flash_on"));
        } else {
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);// 关闭
            mFlashImg.setBackgroundResource(ResourceUtils.drawable( "mbarcode_scan_flash_off"));

        }

        // Parameter changes take effect only when they are written back here.
        mCamera.setParameters(parameter);
    }

}
