/*
 * Cordova plugin that logs in to Weibo, revokes that login, reports whether the Weibo client is
 * installed, and shares text, images or web pages. initialize picks the app key for the build type
 * and registers it with the Weibo client. Each onExecute call then records its callback and action
 * and runs the work on the thread pool. Share requests are sent on the UI thread, and their
 * outcome comes back through WBShareActivity, which reads the static instance, callback and share
 * API held here. Login results return through AuthListener, which onActivityResult reaches for
 * SSO.
 */
package com.zalrevio.plugin.sinaweibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.MProgressDialog;
import com.zalrevio.core.util.ResourceUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博分享回调是在外面，所以用静态回调对象
 */
public class MSinaWeibo extends MCordovaPlugin {
    /**
     * Static so that WBShareActivity, which the Weibo client starts outside this plugin, can
     * report results. Each onExecute call replaces the callback, so a result arriving later goes
     * to the most recent call.
     */
    public static MSinaWeibo mMSinaWeibo;
    public static CallbackContext mCallbackContext;
    /** 微博 isToast分享成功后回到去时候，是否弹出toast */
    public static boolean isToast = false;
    private static final String TAG = "MSinaWeibo";
    /**
     * Created in initialize and read by WBShareActivity; it stays null until this plugin has been
     * initialized.
     */
    public static IWeiboShareAPI mWeiboShareAPI;
    private AuthInfo mAuthInfo;
    private AuthListener mAuthListener;
    private SsoHandler mSsoHandler;
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_ISINSTALLED = "isInstalled";
    private static final String ACTION_SHARETEXT = "shareText";
    private static final String ACTION_SHAREIMAGE = "shareImage";
    private static final String ACTION_SHAREWEBPAGE = "shareWebPage";
    private static final String LOGOUT_URL = "https://api.weibo.com/oauth2/revokeoauth2?access_token=";
    private static final int THUMB_SIZE = 150;
    private static final int LIMIT_SIZE = 32;
    /**
     * Holds the last action executed; AuthListener checks it so that login data is sent only for
     * the login action.
     */
    private String mAction = "";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        L.d(TAG, "新浪微博平台初始化");
        mMSinaWeibo = this;
        Activity activity = cordova.getActivity();
        String appKey = activity.getResources().getString(ResourceUtils.string(activity, "weibo_app_key"));
        String redirectUrl = activity.getResources().getString(ResourceUtils.string(activity, "weibo_redirect_url"));
        //拆分appId
        String key = "";
        // The key resource holds colon-separated keys chosen by build type: remote uses index 0,
        // release index 3, beta index 2, and any other build index 1. For k0:k1:k2:k3 a beta build
        // gets k2. A release build therefore needs at least four parts in the resource.
        String[] appKeyArray = appKey.split(":");
        if (MBuildConfig.isRelease()) {
            key = appKeyArray[3];
        } else if (MBuildConfig.isRemote()) {
            key = appKeyArray[0];
        } else if (MBuildConfig.isBeta()) {
            key = appKeyArray[2];
        } else {
            key = appKeyArray[1];
        }
        LogUtil.enableLog();// 公测时把该行打开微博调试日志
        mAuthInfo = new AuthInfo(getContext(), key, redirectUrl, "");
        mSsoHandler = new SsoHandler(cordova.getActivity(), mAuthInfo);
        mAuthListener = new AuthListener();

        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getContext(), key);
        mWeiboShareAPI.registerApp();// 将应用注册到微博客户端
    }

    @Override
    public boolean onExecute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        boolean isValidAction = true;
        mCallbackContext = callbackContext;
        // Reset on every call, so WBShareActivity shows no success toast unless the flag is set
        // again after this point.
        isToast = false;
        final ProgressDialog progressDialog;
        mAction = action;
        // Routes activity results to this plugin so onActivityResult can hand the SSO result to
        // SsoHandler.
        cordova.setActivityResultCallback(this);
        if (action.equals(ACTION_ISINSTALLED)) {
            // Answers 1 or 0 rather than a boolean.
            if (isInstalled()){
                success(callbackContext,1);
            }else {
                success(callbackContext,0);
            }
        } else if (action.equals(ACTION_SHARETEXT)) {
            // The dialog closes once the share call returns or throws. Failures are reported here
            // through the callback, while success is reported later by WBShareActivity.
            progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareText(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享文本失败" + e.getMessage());
                    }
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_SHAREIMAGE)) {
            progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareImg(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享图片失败" + e.getMessage());
                    }
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_SHAREWEBPAGE)) {
            progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareWeb(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享网页失败" + e.getMessage());
                    }
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_LOGIN)) {
            progressDialog = MProgressDialog.show(cordova.getActivity(), "提示", "启动中...");
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    // authorize only starts the flow, so the dialog closes as soon as it returns;
                    // the login result arrives later in AuthListener.
                    login();
                    progressDialog.dismiss();
                }
            });
        } else if (action.equals(ACTION_LOGOUT)) {
            // Logout shows no dialog; the HTTP call runs off the UI thread, and any exception it
            // throws becomes an error result.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        loginOut();
                    } catch (Exception e) {
                        error(callbackContext, "授权注销失败" + e.getMessage());
                    }
                }
            });
        } else {
            // Returning false tells Cordova the action is unknown.
            isValidAction = false;
        }
        return isValidAction;
    }
    /**
     * 委托SsoHandler对象进行认证
     */
    private void login() {
        mSsoHandler.authorize(mAuthListener);
    }

    /**
     * 注销授权
     */
    private void loginOut() throws Exception {
        // If no token is stored, or the stored one is empty, nothing is sent to the callback.
        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(cordova.getActivity());
        if (token != null) {
            String tokenStr = token.getToken();
            if (!TextUtils.isEmpty(tokenStr)) {
                // The system property weibo.revoke.url, when set, stands for the revoke URL.
                Response response = OkHttpUtil.get(System.getProperty("weibo.revoke.url", LOGOUT_URL) + tokenStr);
                // Only a successful HTTP response whose JSON result field equals the string true
                // counts as revoked. The stored token is then replaced with an empty one.
                if (response.isSuccessful()) {
                    JSONObject result = new JSONObject(response.body().string());
                    L.d(TAG,"授权注销"+result.toString());
                    if (result.optString("result").equals("true")) {
                        AccessTokenKeeper.writeAccessToken(cordova.getActivity(), new Oauth2AccessToken());
                        success(mCallbackContext);
                    } else {
                        error(mCallbackContext, "授权注销失败");
                    }
                } else {
                    // The unsuccessful response is closed explicitly because its body is never
                    // read.
                    response.close();
                    error(mCallbackContext, "授权注销失败");
                }
            }
        }

    }

    /**
     * 分享文本
     */
    public void shareText(JSONArray args) throws Exception {
        // A missing first argument or a missing text key throws here, and onExecute turns that
        // exception into an error result.
        JSONObject option = args.optJSONObject(0);
        String text = option.getString("text");// 分享的文本
        if (TextUtils.isEmpty(text)) {
            throw new InvalidParameterException("文本不能为空");
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = option.getString("text");
        weiboMessage.textObject = textObject;
        shareWeibo(weiboMessage);
    }

    /**
     * 分享图片，有网络地址和本地地址
     */
    public void shareImg(JSONArray args) throws Exception {
        JSONObject option = args.optJSONObject(0);
        // The url may be http, https, or a local path; getBitmap resolves each case.
        String path = option.getString("url");// 图片地址
        if (TextUtils.isEmpty(path)) {
            throw new InvalidParameterException("图片地址不能为空");
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        ImageObject imageObject = new ImageObject();
        // A decode failure gives null and stops the share with an error. The image sent is the
        // 150-pixel thumbnail, not the original.
        Bitmap oriBitmap = getBitmap(path);
        if (oriBitmap != null) {
            imageObject.setImageObject(oriBitmap);
        } else {
            throw new InvalidParameterException("图片不能为空");
        }
        weiboMessage.mediaObject = imageObject;
        //如果只是要分享图片，可以添加这一段，默认文字为“分享图片”
        TextObject textObject = new TextObject();
        textObject.text = "分享图片";
        weiboMessage.textObject = textObject;
        shareWeibo(weiboMessage);
    }

    /**
     * 分享网页
     */
    public void shareWeb(JSONArray args) throws Exception {
        JSONObject option = args.optJSONObject(0);
        String url = option.getString("webpageUrl");// 网页地址
        String title = option.getString("title");// 标题
        // Both webpageUrl and title must be present and non-empty. description is optional and
        // becomes an empty string when absent.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            throw new InvalidParameterException("网页链接地址不合法或分享标题不能为空");
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID identifies each shared page object.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = option.optString("description");
        String thumb = option.optString("thumbData");// 缩略图地址
        // Without thumbData a fixed default image URL is used. If the thumbnail cannot be decoded,
        // the page is shared without one.
        if (TextUtils.isEmpty(thumb)) {
            thumb = "http://img.t.sinajs.cn/t5/style/images/staticlogo/logoContrast_pic.png?version=103a5be424027fb1";
        }
        Bitmap oriBitmap = getBitmap(thumb);
        if (oriBitmap != null) {
            mediaObject.setThumbImage(oriBitmap);
        }
        mediaObject.actionUrl = url;
        mediaObject.defaultText = "Webpage 默认文案";
        weiboMessage.mediaObject = mediaObject;
        shareWeibo(weiboMessage);
    }

    /**
     * 第三方应用发送请求消息到微博
     * @param weiboMessage
     */
    private void shareWeibo(WeiboMultiMessage weiboMessage) {
        // 1. 初始化微博的分享消息
        final SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the request's transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(cordova.getActivity());
        // If no token is stored, an empty string is passed.
        final String token = accessToken == null ? "" : accessToken.getToken();
        // The share methods run on the thread pool, so sendRequest is posted to the UI thread
        // along with the auth info, token and listener.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWeiboShareAPI.sendRequest(cordova.getActivity(), request, mAuthInfo, token, mAuthListener);
            }
        });
    }

    /**
     * 按网络地址或本地路径加载图片，并缩放为缩略图
     */
    private Bitmap getBitmap(String path) throws Exception {
        Bitmap oriBitmap = null;
        // Only http and https prefixes are fetched over the network, and try-with-resources closes
        // the stream. Anything else is treated as a file path that FileUtils makes absolute.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            try (InputStream in = new URL(path).openStream()) {
                oriBitmap = BitmapFactory.decodeStream(in);
            }
        } else {
            oriBitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(path));
        }
        Bitmap thumbBitmap = null;
        if (oriBitmap != null) {
            // Scales to a fixed 150 by 150 square regardless of aspect ratio, so a 1024x768 image
            // is squeezed to 150x150. createScaledBitmap can return the same object when no
            // scaling is needed, so the original is recycled only when a new bitmap comes back.
            thumbBitmap = Bitmap.createScaledBitmap(oriBitmap, THUMB_SIZE, THUMB_SIZE, true);
            if (thumbBitmap != oriBitmap) {
                MBitmapUtils.recycle(oriBitmap);
            }
        }
        return thumbBitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            // SSO login returns through this activity result; without this forward, AuthListener
            // is never called for it.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 检测是否安装新浪微博客户端
     * @return true：安装了新浪微博客户端；false：未安装新浪微博客户端
     */
    private boolean isInstalled() {
        return mWeiboShareAPI.isWeiboAppInstalled();
    }



    /**
     * 组装登录结果
     */
    private JSONObject buildLoginResult(Oauth2AccessToken accessToken) throws JSONException {
        // These are the keys the page receives on login success; expires_in carries the expiry
        // time taken from the token.
        JSONObject result = new JSONObject();
        result.put("uid", accessToken.getUid());
        result.put("access_token", accessToken.getToken());
        result.put("expires_in", accessToken.getExpiresTime());
        result.put("refresh_token", accessToken.getRefreshToken());
        result.put("phone_num", accessToken.getPhoneNum());
        return result;
    }

    /**
     * 微博认证授权回调类。
     *    1. SSO 授权时，需要在 onActivityResult 中调用 {@link SsoHandler#authorizeCallBack} 后，
     *       该回调才会被执行。
     *    2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     *    当授权成功后，请保存该 access_token、expires_in、uid 等信息到 SharedPreferences 中。
     */
    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // A valid session is saved first. It is then reported only when the current action is
            // login, with keepCallback set so the callback stays open. An authorization completed
            // during a share sends nothing from here.
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) { // 认证成功
                //持久化accessToken
                AccessTokenKeeper.writeAccessToken(cordova.getActivity(), accessToken);
                try {
                    if (ACTION_LOGIN.equals(mAction)) {
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, buildLoginResult(accessToken));
                        pr.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(pr);
                    }
                } catch (JSONException e) {
                    error(mCallbackContext, "授权结果解析错误");
                }
            } else { //认证失败
                // An invalid session reports the code field from the bundle, or an empty code when
                // that field is absent.
                String code = values.getString("code", "");
                error(mCallbackContext, "授权失败,错误码:" + code);
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            error(mCallbackContext, "授权异常,请检查包名或签名是否正确" + e.getMessage());
        }

        @Override
        public void onCancel() {
            L.d(TAG, "授权取消");
            // Cancel uses error code 999, the same code WBShareActivity uses for a cancelled
            // share.
            error(mCallbackContext,999,"取消授权");
        }
    }

}
