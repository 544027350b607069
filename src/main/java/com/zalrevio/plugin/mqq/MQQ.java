/*
 * Exposes QQ login, logout, the install check and web-page or image sharing to Cordova JavaScript
 * through the Tencent SDK. pluginInitialize picks the app ID for the build flavor and creates the
 * SDK instance and one listener that every call shares. execute stores the current callback
 * context, which that listener later answers with success or error. Share requests are built as
 * Bundles and posted to the UI handler. SDK results that arrive as activity results are forwarded
 * to the SDK so they reach the same listener. A static reference to the plugin and its listener
 * getter let other code start shares whose results still go to the latest callback.
 */
package com.zalrevio.plugin.mqq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.PackageUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQQ extends MCordovaPlugin {

    private Tencent mTencent;
    private IUiListener qqShareListener;

    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_ISINSTALLED = "isInstalled";
    private static final String ACTION_SHAREWEBPAGE = "shareWebPage";
    private static final String ACTION_SHAREIMAGE = "shareImage";
    private static final String ACTION_LOGOUT = "logout";

    private CallbackContext mCallbackContext;

    public static MQQ mqq = null;
    public static boolean isToast = false;

    @Override
    protected void pluginInitialize() {
        // The resource holds four colon-separated IDs and the build flavor picks one: release
        // takes index 3, remote 0, beta 2, and anything else 1; e.g. "a:b:c:d" gives d in release
        // and b in any other flavor.
        String qqAppID = getContext().getString(ResourceUtils.string(getContext(), "qq_appid"));
        String[] array = qqAppID.split(":");
        if (MBuildConfig.isRelease()) {
            qqAppID = array[3];
        } else if (MBuildConfig.isRemote()) {
            qqAppID = array[0];
        } else if (MBuildConfig.isBeta()) {
            qqAppID = array[2];
        } else {
            qqAppID = array[1];
        }

        // One listener serves login and every share; it always answers mCallbackContext, the
        // context of whichever request ran execute last, so when requests overlap only the later
        // one gets an answer.
        qqShareListener = new IUiListener() {
            @Override
            public void onCancel() {
                L.i(TAG, "qqShareListener onCancel");
                // A cancel is reported as an error with code 999.
                error(mCallbackContext, 999, "operate cancel");
            }

            @Override
            public void onComplete(Object response) {
                L.i(TAG, "onComplete response:" + response.toString());
                // isToast is reset to false on every execute, so the toast only shows if other
                // code sets it after that.
                if (MQQ.isToast) {
                    Toast.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                }
                success(mCallbackContext, response.toString());
            }

            @Override
            public void onError(UiError e) {
                L.e(TAG, "UiError:" + e.errorCode + ", " + e.errorMessage + ", " + e.errorDetail);
                error(mCallbackContext, e.errorCode, e.errorMessage + "," + e.errorDetail);

            }
        };
        mTencent = Tencent.createInstance(qqAppID, getContext());
        // Published statically so code outside Cordova can reach this instance.
        MQQ.mqq = this;
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        mCallbackContext = callbackContext;
        MQQ.isToast = false;
        // Registers this plugin to receive the activity result returned by the SDK's login or
        // share screen, which onActivityResult then forwards.
        cordova.setActivityResultCallback(this);
        if (ACTION_ISINSTALLED.equals(action)) {
            // Answers 1 or 0 rather than a boolean, depending on whether the QQ app package is
            // installed.
            boolean isInstalled = PackageUtils.isInstalled(getContext(), "com.tencent.mobileqq");
            if (isInstalled) {
                success(callbackContext, 1);
            } else {
                success(callbackContext, 0);
            }
            return true;
        } else if (ACTION_SHAREIMAGE.equals(action)) {
            JSONObject json = args.getJSONObject(0);
            // getString throws JSONException when url is absent, and that propagates out of
            // execute; an empty value is rejected just below.
            String imageUrl = json.getString("url");
            if (TextUtils.isEmpty(imageUrl)) {
                error(callbackContext, "图片地址不能为空");
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("req_type", 5);
                // Remote images are downloaded, decoded and saved at quality 75 to one fixed file
                // in the temp download dir, which each share overwrites; the local path is what
                // goes into the Bundle.
                if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                    try {
                        File tmpShareImg = new File(StorageUtils.getTempDownloadDir(getContext()), "qq_share.png");
                        Bitmap bmp;
                        try (InputStream in = new URL(imageUrl).openStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        MBitmapUtils.bitmapSaveToFile(bmp, tmpShareImg.getAbsolutePath(), 75);
                        bundle.putString("imageLocalUrl",
                                tmpShareImg.getAbsolutePath());
                    } catch (IOException e) {
                        // On a download or save failure only the trace is printed; the share still
                        // goes ahead, without imageLocalUrl.
                        e.printStackTrace();
                    }
                } else {
                    bundle.putString("imageLocalUrl",
                            FileUtils.getAbsolutePath(imageUrl));
                }
                shareToQQ(bundle);
            }
            return true;
        } else if (ACTION_SHAREWEBPAGE.equals(action)) {
            JSONObject json = args.getJSONObject(0);
            String title = json.getString("title");
            String description = json.getString("description");
            String webpageUrl = json.getString("webpageUrl");
            // thumbData is optional; optString gives an empty string when it is absent.
            String thumbData = json.optString("thumbData");
            if (TextUtils.isEmpty(webpageUrl) || TextUtils.isEmpty(title)) {
                error(callbackContext, "网页链接地址不合法或分享标题不能为空");
            } else {
                // A second argument of 0, or none, shares to a QQ friend with type 1; any other
                // value shares to Qzone with type 0.
                if (args.optInt(1) == 0) {
                    Bundle bundle = getQQFriendParams(1, webpageUrl,
                            title, description, thumbData);
                    shareToQQ(bundle);
                } else {
                    Bundle bundle = getQQZoneParams(0, webpageUrl, title,
                            description, thumbData);
                    shareToZone(bundle);
                }
            }
            return true;
        } else if (ACTION_LOGIN.equals(action)) {
            //all表示获取所有权限
            mTencent.login(cordova.getActivity(), "all", qqShareListener);
            return true;
        } else if (ACTION_LOGOUT.equals(action)){
            mTencent.logout(cordova.getActivity());
            // Logout is answered at once, not through the listener.
            success(callbackContext);
            return true;
        }
        return false;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // After the activity is recreated, the restored context replaces the lost one, so the
        // listener's answer still reaches JavaScript.
        this.mCallbackContext = callbackContext;
    }

    public Bundle getQQFriendParams(int type, String webpageUrl, String shareTitle,
                                    String shareDesc, String shareThumbnail)
            throws InvalidParameterException {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", type);
        bundle.putString("targetUrl", webpageUrl);
        bundle.putString("title", shareTitle);
        bundle.putString("summary", shareDesc);
        // http(s) thumbnails are sent as imageUrl; anything else is resolved to a local path and
        // sent as imageLocalUrl.
        if (shareThumbnail.startsWith("http://") || shareThumbnail.startsWith("https://")) {
            bundle.putString("imageUrl", shareThumbnail);
        } else {
            bundle.putString("imageLocalUrl",
                    FileUtils.getAbsolutePath(shareThumbnail));
        }
        return bundle;
    }

    public Bundle getQQZoneParams(int type, String webpageUrl, String shareTitle,
                                  String shareDesc, String shareThumbnail)
            throws InvalidParameterException {
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", type);
        bundle.putString("targetUrl", webpageUrl);
        bundle.putString("title", shareTitle);
        bundle.putString("summary", shareDesc);

        // Qzone takes a list of images; an empty thumbnail falls back to a fixed remote icon, and
        // otherwise the single entry is a URL or a resolved local path.
        ArrayList<String> thumbnailsArray = new ArrayList<>();
        if (TextUtils.isEmpty(shareThumbnail)) {
            thumbnailsArray.add("http://img.wdjimg.com/mms/icon/v1/b/fd/871a219a5feeb11a717e45c2eeb8bfdb_256_256.png");
        } else {
            if (shareThumbnail.startsWith("http://") || shareThumbnail.startsWith("https://")) {
                thumbnailsArray.add(shareThumbnail);
            } else {
                thumbnailsArray.add(FileUtils.getAbsolutePath(shareThumbnail));
            }
        }
        bundle.putStringArrayList("imageUrl", thumbnailsArray);
        return bundle;
    }

    public void shareToQQ(final Bundle bundle) {
        // Posted to the UI handler, and the SDK is started from there with the plugin's own
        // activity.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(cordova.getActivity(), bundle, qqShareListener);
            }
        });
    }

    /**
     * Variant for callers that supply their own activity; results still go to the shared listener
     * and so to the last callback context.
     */
    public void shareToQQ(final Activity context, final Bundle bundle) {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(context, bundle, qqShareListener);
            }
        });
    }

    /**
     * Qzone counterpart of the activity variant above, with the same listener routing.
     */
    public void shareToZone(final Activity context, final Bundle bundle) {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQzone(context, bundle, qqShareListener);
            }
        });
    }

    public void shareToZone(final Bundle bundle) {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQzone(cordova.getActivity(), bundle, qqShareListener);
            }
        });
    }

    /**
     * Lets outside callers hand the same listener to the SDK, so their results also end up in
     * mCallbackContext.
     */
    public IUiListener getQqShareListener() {
        return qqShareListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these SDK request codes are handed to Tencent.onActivityResultData, which parses
        // the result and calls the shared listener.
        if (requestCode == 11101 ||
                requestCode == 10102 ||
                requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }
}
