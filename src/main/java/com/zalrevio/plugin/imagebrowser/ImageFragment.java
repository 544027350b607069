/*
 * Image page of the browser. It inflates a container holding the photo view and spinner, wires a
 * long press to saving when asked to, and lets subclasses add their own views. Saving writes the
 * displayed bitmap as a JPEG into the images folder, registers it with MediaStore and asks the
 * media scanner to pick it up. It then broadcasts the source URL and shows a toast.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;

/**
 * Image page: the picture fills the page; subclasses add their views to its container in
 * onAttachView. A long press saves the picture when the page was created with saveOnlongPress.
 */
public class ImageFragment extends BaseLoadImageFragment {

    protected ImageView mPhotoView;
    private ProgressBar mProgressBar;

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root; the base class supplies layout params when it adds this view.
        RelativeLayout mainContainer = (RelativeLayout) inflater.inflate(ResourceUtils.layout("imagebrowser_item_image"), null);
        mPhotoView = (ImageView) mainContainer.findViewById(ResourceUtils.id("iv_photo"));
        mProgressBar = (ProgressBar) mainContainer.findViewById(ResourceUtils.id("loading"));
        // The flag is read from this fragment's own arguments, not from GlobalImageBrowserParams.
        if (getArguments().getBoolean("saveOnlongPress")) {
            mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    saveImg();
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
        // Runs after the photo view and progress bar are found, so subclasses can use them.
        onAttachView(inflater, mainContainer, savedInstanceState);
        return mainContainer;
    }

    /** Adds a subclass's own views to the image's container. */
    protected void onAttachView(LayoutInflater inflater, RelativeLayout mainContainer, Bundle savedInstanceState) {
    }

    @Override protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        saveImg();
    }

    /**
     * Writes the shown picture to the images folder, enters it into the system's images and
     * announces com.zalrevio.image.save; a failure is reported as error -1.
     */
    protected void saveImg() {
        try {
            // This throws if the image has not loaded or is not a BitmapDrawable, and the catch
            // below turns that into error -1.
            Bitmap bitmap = ((BitmapDrawable) mPhotoView.getDrawable()).getBitmap();
            // The file is named by the current time in milliseconds.
            File file = new File(StorageUtils.getImagesDir(mActivity), System.currentTimeMillis() + ".jpg");
            // 100 is the highest JPEG quality.
            MBitmapUtils.bitmapSaveToFile(bitmap, file.getAbsolutePath(), 100);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            // Without a listening activity the failure passes silently.
            if (mOnFragmentInteractionListener != null) mOnFragmentInteractionListener.onError(-1, "保存图片失败");
            return;
        }
        // This is reached only on success, and the broadcast carries the source URL, not the saved
        // file's path.
        Intent intent = new Intent("com.zalrevio.image.save").putExtra("imagePath", mMediaObj.getImgUrl());
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
        Toast.makeText(mActivity, "已保存到系统相册", Toast.LENGTH_SHORT).show();
    }

    @Override public ImageView getImageView() {
        return mPhotoView;
    }

    @Override public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
