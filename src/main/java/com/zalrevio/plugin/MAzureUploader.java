/*
 * Uploads a batch of local files described by JSON entries for the "uploadFile" action, optionally
 * swapping an image for a resized copy first. The batch is built on a Cordova thread-pool thread
 * and handed to the UploadUtils singleton. That object's callbacks are relayed back to JavaScript
 * through callback() with a numeric event code, so one JavaScript call can receive start,
 * progress, error and finish events.
 */
package com.zalrevio.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.plugin.azure.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAzureUploader extends MCordovaPlugin {
    /**
     * Action name matched in onExecute; any other action returns false, which Cordova treats as an
     * unknown action.
     */
    private final static String ACTION_UPLOADFILE = "uploadFile";

    /**
     * Event codes are passed as the first argument of callback() so the JavaScript side can tell
     * the events apart.
     */
    private final static int CODE_START = 1;
    private final static int CODE_FINISH = 2;
    private final static int CODE_ERROR = 3;
    private final static int CODE_PROGRESS = 4;

    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        if (action.equals(ACTION_UPLOADFILE)) {
            // args[0] is required, and getJSONArray throws if it is missing; config at args[1] is
            // optional. For example, [[...], {"mode":1}] gives mode 1, while [[...]] or a config
            // without "mode" gives 0.
            JSONArray datas = args.getJSONArray(0);
            JSONObject config = args.optJSONObject(1);
            int mode = 0;
            if (config != null) {
                mode = config.optInt("mode", 0);
            }
            // Returns true straight away; all results arrive later through callbackContext from
            // the worker thread.
            uploadData(datas, mode, callbackContext);
            return true;
        }
        return false;
    }

    private void uploadData(final JSONArray args, final int mode, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<UploadUtils.UploadBean> datas = new ArrayList<>();
                    // Every entry needs blobName, sas and path. A missing key throws before
                    // upload() is reached, so the whole batch ends in the single error below and
                    // nothing is uploaded.
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject entry = args.getJSONObject(i);
                        String blobName = entry.getString("blobName");
                        String sas = entry.getString("sas");
                        String localPath = entry.getString("path");
                        localPath = FileUtils.getAbsolutePath(localPath);

                        UploadUtils.UploadBean data = new UploadUtils.UploadBean();
                        data.blobName = blobName;
                        data.localPath = localPath;
                        data.sas = sas;

                        // processInfo is optional; when present, localPath is replaced with a
                        // resized copy, so the copy is uploaded rather than the original.
                        if (entry.has("processInfo")) {
                            JSONObject thumbPic = entry.getJSONObject("processInfo");
                            handleThumbPic(data, thumbPic.getInt("width"), thumbPic.getInt("height"));
                        }
                        datas.add(data);
                    }
                    UploadUtils.getInstance().upload(datas, mode, new UploadUtils.UploadCallback() {
                        @Override
                        public void onStart() {
                            callback(CODE_START, callbackContext, true);
                        }

                        @Override
                        public void onProgress(int current, int total, UploadUtils.UploadBean data) {
                            try {
                                // The bean's toString() text is parsed back into JSON for the
                                // progress event; if it does not parse, the event is only logged
                                // and never reaches JavaScript.
                                callback(CODE_PROGRESS, callbackContext, true, new JSONObject(data.toString()), current, total);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                            callback(CODE_FINISH, callbackContext, true);
                        }

                        @Override
                        public void onFailure(UploadUtils.UploadBean data, String msg) {
                            try {
                                callback(CODE_ERROR, callbackContext, true, new JSONObject(data.toString()), getErrJson(msg));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    // Covers exceptions from building the list, from resizing and from the
                    // upload() call itself, reported as one error message with a fixed prefix.
                    error(callbackContext, "上传失败:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Scales the image to exactly width by height, ignoring aspect ratio, saves it at quality 75
     * and points the bean at the copy. For example, /x/photo.jpg at millisecond 123456 becomes
     * <external files dir>/123456.jpg, and the original file is left untouched.
     */
    private void handleThumbPic(UploadUtils.UploadBean info, int width, int height) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(info.localPath);
        Bitmap processBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        String processPic = getContext().getExternalFilesDir("").getAbsolutePath() + File.separator
                + System.currentTimeMillis() + info.localPath.substring(info.localPath.lastIndexOf("."));
        MBitmapUtils.bitmapSaveToFile(processBitmap, processPic, 75);
        info.localPath = processPic;
    }
}
