/*
 * Adds a bottom toolbar to an image page that shows either the picture's description or a button
 * for replacing the picture. The button opens a dialog whose camera and gallery entries come from
 * the global toolbar params. On Android M and later, each entry first checks its runtime
 * permission; if the permission is missing, it requests it with code 101 or 102, and
 * onRequestPermissionsResult starts the activity once the permission is granted. onActivityResult
 * reads the returned picture and turns it upright. It saves the picture, announces the old and new
 * paths through a local broadcast and shows the new picture. cameraFile links startCamer to
 * onActivityResult. Failures go to the interaction listener or out as a local error broadcast.
 */
package com.zalrevio.plugin.imagebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ToolbarImageFragment extends ImageFragment {

    private View mToolbarRela;

    private TextView mChangeImg;

    // 改变图片意图标识
    private int REQUEST_PIC = 1;
    /**
     * Request code for the capture intent; onActivityResult maps it to change mode 1, and
     * REQUEST_PIC to change mode 2.
     */
    private int REQUEST_CAMER = 2;

    //存储相机拍照的图片
    private File cameraFile;

    /**
     * Each permission array holds a single entry, so onRequestPermissionsResult only needs to read
     * grantResults[0].
     */
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
    };

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static ToolbarImageFragment create(MImageBrowser.MediaObj mediaObj, int position,
        int size) {
        ToolbarImageFragment fragment = new ToolbarImageFragment();
        Bundle bundle = BaseLoadImageFragment.getBundle(mediaObj, position, size);
        // The saveOnlongPress flag is read from the global singleton once, when the fragment is
        // built, and is then kept in the arguments.
        bundle.putBoolean("saveOnlongPress", GlobalImageBrowserParams.getInstance().isSaveOnlongPress());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override protected void onAttachView(LayoutInflater inflater, RelativeLayout mainContainer,
        Bundle savedInstanceState) {
        L.i("ImageFragment", "onAttachView() called with: inflater = [" + inflater + "], savedInstanceState = [" + savedInstanceState + "]");
        mToolbarRela = inflater.inflate(ResourceUtils.layout("imagebrowser_item_toolbar"), null);

        mChangeImg = (TextView) mToolbarRela.findViewById(ResourceUtils.id("tv_change_pic"));
        TextView description = (TextView) mToolbarRela.findViewById(ResourceUtils.id("tv_description"));

        if (!TextUtils.isEmpty(mMediaObj.getDescription())) {
            description.setText(mMediaObj.getDescription());
        }

        // The change button is hidden only when toolbar params exist and showChange() is false;
        // with no params, the button keeps its visibility from the layout.
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null && !GlobalImageBrowserParams.getInstance()
            .getToolbarParams()
            .showChange()) {
            mChangeImg.setVisibility(View.GONE);
        }

        // A non-empty description always hides the change button, whatever showChange() returns,
        // so the description takes the place of the button.
        if (!TextUtils.isEmpty(mMediaObj.getDescription())) {
            description.setVisibility(View.VISIBLE);
            mChangeImg.setVisibility(View.GONE);
        }

        // The toolbar spans the full width at its own height and is pinned to the bottom, on top
        // of the views already in the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mToolbarRela.setLayoutParams(params);

        mainContainer.addView(mToolbarRela);
        // Listeners are attached only after mChangeImg has been looked up above, so this call must
        // stay after the inflation.
        registerEvent();
    }

    private void registerEvent() {
        mChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onChangePictureClick();
            }
        });
    }

    /**
     * Saving goes to the base class's saveImg; the mediaObj argument is not used.
     */
    @Override protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        saveImg();
    }

    /**
     * Does nothing without an activity or toolbar params. Option 1 maps to camera and option 2
     * maps to gallery, and any other value is skipped. For example, options {2, 5, 1} give the
     * list [gallery, camera] with shownOption [2, 1], so tapping row 1 starts the camera path.
     */
    private void onChangePictureClick() {
        if (mActivity == null) {
            return;
        }
        GlobalImageBrowserParams.ToolbarParams toolbarParams = GlobalImageBrowserParams.getInstance()
            .getToolbarParams();
        if (toolbarParams != null) {
            final int[] changeOption = toolbarParams.getSavePhotoOptions();
            List<String> textList = new ArrayList<>();
            final List<Integer> shownOption = new ArrayList<>();
            for (int i = 0; i < changeOption.length; i++) {
                if (changeOption[i] == 1) {
                    textList.add("拍照");
                    shownOption.add(1);
                } else if(changeOption[i]==2){
                    textList.add("相册选取");
                    shownOption.add(2);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setItems(textList.toArray(new String[textList.size()]),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                        // which is the position in the shown list and is read back from
                        // shownOption, which holds the shown options in the same order.
                        switch (shownOption.get(which)) {
                            case 1://拍照
                                // Below M, permissions are granted at install, so the camera
                                // starts at once; otherwise a missing grant is requested and the
                                // flow continues in onRequestPermissionsResult.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    int permissionCamera = mActivity.checkSelfPermission(Manifest.permission.CAMERA);

                                    if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(PERMISSIONS_CAMERA,101);
                                    }else{
                                        startCamer();
                                    }
                                } else {
                                    startCamer();
                                }
                                break;
                            case 2://相册
                                // Same flow for the gallery, with the storage permission and
                                // request code 102.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    int permissionStorage = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                    if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(PERMISSIONS_STORAGE,102);
                                    }else{
                                        startSelectPic();
                                    }
                                } else {
                                    startSelectPic();
                                }

                                break;

                            default:
                        }


                    }
                });
            AlertDialog dialog = builder.create();
            // Tapping outside the dialog closes it and no option is chosen.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        }
    }

    /**
     * Any result other than RESULT_OK ends the method, for example when the user backs out of the
     * camera or the picker.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.i("ImageFragment", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String photoPath = "";
        int changeMode =-1;
        if (requestCode == REQUEST_CAMER) {
            changeMode = 1;
            // cameraFile was set by startCamer before the capture intent went out, and the camera
            // writes its shot to that file through EXTRA_OUTPUT.
            if (cameraFile != null) {
                photoPath = cameraFile.getAbsolutePath();
            }
        } else if (requestCode == REQUEST_PIC) {
            changeMode = 2;
            Uri imgUri = data.getData();
            photoPath = uriToFilePath(imgUri);
            // A null or empty path from uriToFilePath, or a file FileUtils.isExistFile rejects,
            // ends the flow with -10103; nothing is broadcast and the view is not changed.
            if (!FileUtils.isExistFile(photoPath)) {
                if(mOnFragmentInteractionListener!=null){
                    mOnFragmentInteractionListener.onError(-10103,"更换图片失败");
                }
                return;
            }
        }

        try {
            // The picture is decoded, turned upright by its EXIF orientation and written at quality
            // 100: a camera shot back over its own file, a gallery pick to a new file in the images
            // folder, so the user's picture stays as it was.
            Bitmap bitmap = MBitmapUtils.decodeFile(photoPath);
            int orientation = ExifHelper.getOrientation(photoPath);
            bitmap = MBitmapUtils.rotateBitmap(orientation, bitmap);
            // Gallery picks get a fresh name from the current time in milliseconds, in the same
            // folder where startCamer places its files.
            if (changeMode == 2) {
                photoPath = new File(StorageUtils.getImagesDir(mActivity), System.currentTimeMillis() + ".jpg").getAbsolutePath();
            }
            MBitmapUtils.bitmapSaveToFile(bitmap, photoPath, 100);

            // Receivers get the page's original URL, the new file path and the change mode (1 for
            // camera, 2 for gallery).
            Intent intent = new Intent();
            intent.putExtra("imagePath", mMediaObj.getImgUrl());
            intent.putExtra("exchangePath", photoPath);
            intent.putExtra("changeMode", changeMode);
            intent.setAction("com.zalrevio.image.exchange");
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);

            mPhotoView.setImageBitmap(bitmap);
            if(!photoPath.startsWith("file://")){
                mMediaObj.setImgUrl("file://" + photoPath);
            }
        } catch (Exception e) {
            // Failures are printed and reported as -10103, as an unreadable pick is.
            e.printStackTrace();
            if(mOnFragmentInteractionListener!=null){
                mOnFragmentInteractionListener.onError(-10103,"更换图片失败");
            }
        }

    }

    /**
     * Reads the MediaColumns DATA column through its Audio alias, which names the same column for
     * image URIs. Returns null when the URI, activity or cursor is null, and an empty string when
     * the query has no row or no such column.
     */
    private String uriToFilePath(Uri uri) {
        if (uri != null && mActivity != null) {
            String[] proj = { MediaStore.Audio.Media.DATA };
            Cursor cursor = mActivity.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index
                    = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                String path="";
                if (column_index >= 0 && cursor.moveToFirst()) {
                    path=cursor.getString(column_index);
                }
                // The cursor is closed before the path returns, on both the found and not-found
                // branches.
                cursor.close();

                return path;
            }
        } else {
            L.d("ImageFragment", "uriToFilePath uri=null");
        }

        return null;
    }


    /**
     * 启动相机
     */
    private void startCamer() {
        try {
            Intent intent = new Intent();
            // The name comes from the current time in milliseconds with a .png ending; the File is
            // kept in a field so onActivityResult can find the shot.
            cameraFile = new File(StorageUtils.getImagesDir(mActivity),
                System.currentTimeMillis() + ".png");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri，进行封装
                uri = FileProvider.getUriForFile(mActivity,mActivity.getPackageName() + ".FileProvider", cameraFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(cameraFile);
            }
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, REQUEST_CAMER);
        } catch (Exception e) {
            sendErrorReceiver(-1,"启动系统相机失败:" + e.getMessage());
            L.d("ImageFragment", "启动相机失败:" + e.getMessage());
        }
    }

    /**
     * 从相册获取图片
     */
    private void startSelectPic() {

        // The picked item comes back as a content URI in onActivityResult under REQUEST_PIC, where
        // uriToFilePath turns it into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PIC);
    }


    /**
     * 权限返回
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request asks for one permission, so only the first result is read. Denial sends
        // 1100 for camera and 1200 for storage; an interrupted request (no results) is dropped
        // as a cancel.
        if (grantResults.length == 0) {
            return;
        }
        // Codes 101 and 102 match the ones requestPermissions used in onChangePictureClick; other
        // codes are ignored here.
        if(requestCode==101){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                startCamer();
            }else{
                sendErrorReceiver(1100,"相机权限被拒");
            }
        }else if(requestCode==102){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                startSelectPic();
            }else{
                sendErrorReceiver(1200,"存储权限被拒");
            }
        }
    }
    /**
     * Sends a local broadcast with the action com.zalrevio.image.error, carrying errorCode and
     * errorMsg. It is used for camera start failures (-1) and for denied permissions (1100, 1200).
     */
    private void sendErrorReceiver(int errorCode,String errorMsg) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("errorMsg", errorMsg);
        intent.setAction("com.zalrevio.image.error");
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

}
