/*
 * Bridges Cordova JavaScript calls to the WeChat open SDK. initialize picks an app id for the
 * current build type and registers an IWXAPI, and onExecute sends each action name to a handler.
 * The install check answers at once, while payment, login and the four share kinds run on
 * Cordova's thread pool and turn any thrown exception into an error callback. Each share handler
 * builds a WXMediaMessage and passes it to shareToWeixin, which sets the scene and checks timeline
 * support before sending. The API handle, app id, latest callback, payment response body and toast
 * flag are public static fields, so the latest initialize or onExecute call overwrites them for
 * the whole process.
 */
package com.zalrevio.plugin.mweixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.security.InvalidParameterException;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWeixin extends MCordovaPlugin {

    /**
     * Set to the most recent instance in initialize, so code outside the plugin instance can reach
     * it through the class.
     */
    public static MWeixin mWeixin;
    private static final String TAG = "MWeixin";

    private static final String ACTION_ISINSTALLED = "isInstalled";
    private static final String ACTION_PAY = "pay";
    private static final String ACTION_SHARETEXT = "shareText";
    private static final String ACTION_SHAREIMAGE = "shareImage";
    private static final String ACTION_SHAREWEBPAGE = "shareWebPage";
    private static final String ACTION_SHAREMUSIC = "shareMusic";
    private static final String ACTION_LOGIN = "login";
    public static IWXAPI mIWXAPI;
    public static String mAppid;
    /**
     * Passed as the target to MBitmapUtils.getBitmapTargetSize when turning a scaled thumbnail
     * into bytes.
     */
    private static final int LIMIT_SIZE = 32;
    /**
     * Thumbnails are scaled to this width and this height in pixels, without keeping the aspect
     * ratio.
     */
    private static final int THUMB_SIZE = 150;
    public static String body;
    /**
     * Lowest value of getWXAppSupportAPI that isSupportTimeLine accepts for timeline sharing.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    /**
     * Reset to false at the start of every onExecute call.
     */
    public static boolean isToast = false;
    /**
     * Overwritten by every onExecute call, so it holds only the callback of the latest call.
     */
    public static CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        L.d(TAG, "微信平台初始化");

        mWeixin = this;
        Activity activity = cordova.getActivity();
        // The weixin_appid string resource holds several app ids joined by colons and needs at
        // least four parts, or an index below throws.
        String appid = activity.getResources().getString(ResourceUtils.string(activity, "weixin_appid"));
        String[] key_list = appid.split(":");

        // Build type picks the part: release takes the fourth, remote the first, beta the third
        // and any other build the second, so "a:b:c:d" gives "c" in a beta build. Release is
        // tested first and wins if several flags are true.
        if(MBuildConfig.isRelease()){
            mAppid = key_list[3];
        }else if(MBuildConfig.isRemote()){
            mAppid = key_list[0];
        }else if(MBuildConfig.isBeta()){
            mAppid = key_list[2];
        }else{
            mAppid = key_list[1];
        }
        mIWXAPI = WXAPIFactory.createWXAPI(activity, mAppid, true);
        // Registers the chosen id with the API created above; every later sendReq in this class
        // goes through this mIWXAPI.
        mIWXAPI.registerApp(mAppid);
    }

    @Override
    public boolean onExecute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        mCallbackContext = callbackContext;
        isToast = false;
        // Answered synchronously: 1 when the WeChat app is installed, 0 otherwise.
        if(action.equals(ACTION_ISINSTALLED)) {

            if(isInstalled()) {
                success(callbackContext, 1);
            } else {
                success(callbackContext, 0);
            }

            return true;
        } else if(action.equals(ACTION_PAY)) {
            // Payment runs off the calling thread; any exception, including a JSON or HTTP
            // failure, becomes an error callback with its message appended.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        pay(args, callbackContext);
                    } catch (Exception e) {
                        L.d(TAG, "下单失败" + e.getMessage());
                        error(callbackContext, "下单失败," + e.getMessage());
                    }
                }
            });
            return true;
        } else if(action.equals(ACTION_SHARETEXT)){
            // Each share action likewise runs on the pool and reports only failures here; success
            // is not signalled in this method.
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareText(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享文本失败" + e.getMessage());
                    }
                }
            });
            return true;
        } else if(action.equals(ACTION_SHAREIMAGE)){
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareImg(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享图片失败" + e.getMessage());
                    }
                }
            });
            return true;
        } else if(action.equals(ACTION_SHAREWEBPAGE)){
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareWeb(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享网页失败" + e.getMessage());
                    }
                }
            });
            return true;
        } else if(action.equals(ACTION_SHAREMUSIC)){
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        shareMusic(args);
                    } catch (Exception e) {
                        error(callbackContext, "分享音乐失败" + e.getMessage());
                    }
                }
            });
            return true;
        } else if(action.equals(ACTION_LOGIN)) {
            cordova.getThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        login(args);
                    } catch (Exception e) {
                        error(callbackContext, "授权登录失败" + e.getMessage());
                    }
                }
            });
            return true;
        }
        // Unknown actions return false, which Cordova treats as an unhandled action.
        return false;
    }

    private void pay(final JSONArray args, CallbackContext callbackContext) throws Exception {
        // args[0] and args[1] are passed to OkHttpUtil.postString with a JSON content type;
        // getString throws if either is missing.
        Response response = OkHttpUtil.postString(args.getString(0), "application/json", args.getString(1));
        if (response.isSuccessful()) {
            // The raw body is kept in the static body field before it is parsed.
            body = response.body().string();
            JSONObject jsonObject = new JSONObject(body);
            String errcode = jsonObject.optString("errcode");
            // errcode is compared as text, and optString turns a numeric 0 into "0"; a missing
            // errcode gives an empty string and takes the errmsg branch.
            if (errcode.equals("0")) {
                JSONObject data = jsonObject.optJSONObject("data");
                L.d(TAG, data.toString());
                boolean success = data.optBoolean("success");
                // The server's data object must report success as true before a PayReq is built;
                // otherwise its err_code_des is reported.
                if(success) {
                    String mch_id = data.optString("mch_id");
                    String nonce_str = data.optString("nonce_str");
                    String prepay_id = data.optString("prepay_id");
                    String app_sign = data.optString("app_sign");
                    String timestamp = data.optString("timestamp");

                    PayReq request = new PayReq();
                    request.appId = mAppid;
                    request.partnerId = mch_id;
                    request.prepayId = prepay_id;
                    // Fixed package value; the other fields come straight from the server's data
                    // object and from mAppid.
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = nonce_str;
                    request.timeStamp = timestamp;
                    request.sign = app_sign;
                    // Only failures are reported from pay; nothing is sent to callbackContext
                    // after the request is handed to the SDK.
                    mIWXAPI.sendReq(request);
                }else{
                    error(callbackContext, "下单失败," + data.optString("err_code_des"));
                }
            } else {
                error(callbackContext, "下单失败," + jsonObject.optString("errmsg"));
            }
        } else {
            response.close();
            // A status outside 200 to 299 gives a generic failure with no server message.
            error(callbackContext, "下单失败");
        }
    }

    private void login(final JSONArray args) throws Exception {
        // args[0] must be an object holding scope and state; getString throws JSONException when
        // either is missing, which onExecute turns into an error callback.
        JSONObject option = args.optJSONObject(0);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = option.getString("scope");
        req.state = option.getString("state");
        mIWXAPI.sendReq(req);
    }

    private void shareText(JSONArray args) throws Exception {
        JSONObject option = args.optJSONObject(0);
        String text = option.getString("text");
        // A missing key has already thrown in getString; this check rejects an empty string.
        if(TextUtils.isEmpty(text)) {
            throw new InvalidParameterException("文本不能为空");
        }
        //初始化一个WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = option.getString("text");
        //用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = textObj.text;

        // args[1] selects the scene; optInt yields 0 when it is absent, which means a chat
        // session.
        shareToWeixin(args.optInt(1), msg, "text");
    }

    private void shareImg(JSONArray args) throws Exception {
        JSONObject option = args.optJSONObject(0);
        Bitmap bmp;
        String imgUrl = option.getString("url");
        if(TextUtils.isEmpty(imgUrl)) {
            throw new InvalidParameterException("图片地址不能为空");
        }
        //初始化WXImageObject和WXMediaMessage对象
        try (InputStream in = new URL(imgUrl).openStream()) {
            bmp = BitmapFactory.decodeStream(in);
        }
        // The full bitmap is shared, with no thumbnail set.
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        shareToWeixin(args.optInt(1), msg, "img");
    }

    //分享网页
    public void shareWeb(JSONArray args) throws Exception {
        JSONObject option = args.optJSONObject(0);
        //初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        String webpageUrl = option.getString("webpageUrl");
        String title = option.getString("title");
        // Both the link and the title are required, while the description below is optional and
        // defaults to an empty string.
        if(TextUtils.isEmpty(webpageUrl) || TextUtils.isEmpty(title)) {
            throw new InvalidParameterException("网页链接地址不合法或分享标题不能为空");
        }
        webpage.webpageUrl = webpageUrl;
        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = option.optString("description");
        // thumbData holds a URL or a local path, not bytes; if it cannot be decoded the thumbnail
        // stays null and the share still goes ahead.
        String imgUrl = option.getString("thumbData");
        msg.thumbData = getThumbBitmapByte(imgUrl, null);
        shareToWeixin(args.optInt(1), msg, "webpage");
    }

    private void shareMusic(JSONArray args) throws Exception {
        JSONObject option = args.optJSONObject(0);
        //初始化一个WXMusicObject对象
        WXMusicObject music = new WXMusicObject();
        // Unlike shareWeb, every field here, description and thumbData included, must be present
        // or getString throws.
        music.musicUrl = option.getString("musicUrl");
        music.musicDataUrl = option.getString("musicDataUrl");
        //用WXMusicObject对象初始化一个WXMediaMessage对象
        WXMediaMessage wxMediaMessage = new WXMediaMessage(music);
        wxMediaMessage.title = option.getString("title");
        wxMediaMessage.description = option.getString("description");
        String imgUrl = option.getString("thumbData");
        wxMediaMessage.thumbData = getThumbBitmapByte(imgUrl, null);
        shareToWeixin(args.optInt(1), wxMediaMessage, "music");
    }

    private void shareToWeixin(int scene, WXMediaMessage msg, String tag) throws Exception {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(tag);
        req.message = msg;
        // Scene 1 means the timeline; every other value, such as 0 or 2, means a chat session.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // Timeline shares are refused when the installed app reports an API level below
        // TIMELINE_SUPPORTED_VERSION.
        if(req.scene == SendMessageToWX.Req.WXSceneTimeline && !isSupportTimeLine()){
            throw new UnsupportedOperationException("不支持朋友圈分享");
        }
        mIWXAPI.sendReq(req);
    }

    private byte[] getThumbBitmapByte(String url, WXImageObject imgObj) throws Exception{
        Bitmap bitmap;
        // http and https URLs are downloaded; anything else is treated as a path resolved by
        // FileUtils.getAbsolutePath.
        if(url.startsWith("http://") || url.startsWith("https://")) {
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if(imgObj != null) {
                imgObj.imageUrl = url;
            }
        } else {
            bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(url));
            if(imgObj != null) {
                imgObj.imagePath = url;
            }
        }
        // With imgObj null, as in every call in this class, a decode failure returns null; with an
        // imgObj it throws instead.
        if(bitmap == null) {
            if(imgObj != null) {
                throw new NullPointerException("分享图片不能为空");
            } else {
                return null;
            }
        }
        // Scaled to exactly THUMB_SIZE on both sides whatever the source shape, so a 300 by 600
        // image ends up 150 by 150.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        // createScaledBitmap can return the source itself when no scaling is needed, so the source
        // is recycled only when a new bitmap was made.
        if (thumbBmp != bitmap) {
            MBitmapUtils.recycle(bitmap);
        }
        return MBitmapUtils.getBitmapTargetSize(thumbBmp, LIMIT_SIZE);
    }

    private String buildTransaction(final String type) {
        // Transaction id is the tag followed by the current time in milliseconds, such as "text"
        // then the digits; a null tag gives only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public boolean isInstalled() {
        return mIWXAPI.isWXAppInstalled();
    }

    private boolean isSupportTimeLine(){
        // getWXAppSupportAPI reports the API level of the installed WeChat app.
        int wxSdkVersion = mIWXAPI.getWXAppSupportAPI();
        return wxSdkVersion >= TIMELINE_SUPPORTED_VERSION;
    }
}
