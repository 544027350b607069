/*
 * Bridges push events to the JavaScript side of a Cordova app. On initialization the plugin
 * registers itself as the static listener of both push receivers, picks the API key for the
 * current build and starts the push service. From then on, the receivers call the listener methods
 * here. Each message, arrival or click is wrapped as {custom: string} and sent through the
 * callback context saved by the addEventListener action, tagged with one of the event codes below.
 * Bind results are only stored, and the getBindInfo action returns them on request.
 */
package com.zalrevio.plugin.push;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.zalrevio.core.L;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushPlugin extends MCordovaPlugin implements BaiduMessageListener {
    private static final String TAG = "BaiduPushPlugin";
    private static final String ACTION_ADDEVENTLISTENER = "addEventListener";
    private static final String ACTION_BIND_INFO = "getBindInfo";

    /**
     * Event type codes handed to callback together with the payload; ERROR marks a payload whose
     * JSON could not be built.
     */
    private static final int NOTIFICATION_ARRIVE = 1;
    private static final int NOTIFICATION_CLICK = 2;
    private static final int MESSAGE = 3;
    private static final int ERROR = 4;

    /**
     * Set by addEventListener and reused for every later event; before that action runs it is
     * null.
     */
    private CallbackContext mCallbackContext;

    private static final String PARAM_APPID = "appId";
    private static final String PARAM_USERID = "userId";
    private static final String PARAM_CHANNELID = "channelId";
    private static final String PARAM_ERRORCODE = "errorCode";
    private static final String PARAM_REQUESTID = "requestId";

    private static final String PARAM_CUSTOM_JSON = "custom";


    /**
     * Filled by onBind and returned as-is by getBindInfo; it stays empty until the first bind
     * result arrives, and each later bind overwrites the same keys.
     */
    private JSONObject bindInfoObj = new JSONObject();

    @Override
    protected void pluginInitialize() {
        L.i(TAG, "pluginInitialize");
        BaiduPushReceiver.registerBaiduMessageListener(this);
        CustomReceiver.registerBaiduMessageListener(this);
        int apiKeyId = ResourceUtils.string(getContext(), "baidu_push_api_key");
        String apiKey = this.getContext().getString(apiKeyId);
        // The resource string must hold at least four colon-separated keys, ordered remote,
        // development, beta, release as indexed below; with fewer parts the indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] keyArray = apiKey.split(":");
        if (MBuildConfig.isRelease()) {
            baiduKey = keyArray[3];  //正式
        } else if (MBuildConfig.isRemote()) {
            baiduKey = keyArray[0];  //远程
        } else if (MBuildConfig.isBeta()) {
            baiduKey = keyArray[2];  //测试
        } else {
            baiduKey = keyArray[1];  //开发
        }
        PushManager.startWork(cordova.getActivity(), 0, baiduKey);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        L.i(TAG, "execute, action:" + action);
        if (ACTION_ADDEVENTLISTENER.equals(action)) {
            mCallbackContext = callbackContext;
            // A pending click payload stored under the pushData preference is replayed once as a
            // click event, then deleted so a later addEventListener does not send it again.
            String pushData = PrefsUtils.getString(getContext(), "pushData");
            if (!TextUtils.isEmpty(pushData)) {
                callback(NOTIFICATION_CLICK, mCallbackContext, true, getMessage(pushData));
                PrefsUtils.remove(getContext(), "pushData");
            }
        } else if (ACTION_BIND_INFO.equals(action)) {
            PluginResult pr = new PluginResult(PluginResult.Status.OK, bindInfoObj);
            // keepCallback leaves the JavaScript callback registered after this result.
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);
        } else {
            // Unknown actions report an error through the callback, yet true is still returned, so
            // Cordova does not answer with its own invalid-action result.
            callbackContext.error(getErrJson("action 不匹配：" + action));
        }
        return true;
    }

    /**
     * Chosen by pluginInitialize from the build type; it is null until then.
     */
    public static String baiduKey;


    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        L.i(TAG, "onBind... errorCode:" + errorCode + ", appid:" + appid + ", userId:" + userId + ", channelId:" + channelId + ", requestId:" + requestId);
        try {
            bindInfoObj.put(PARAM_REQUESTID, requestId);
            bindInfoObj.put(PARAM_ERRORCODE, errorCode);
            bindInfoObj.put(PARAM_APPID, appid);
            bindInfoObj.put(PARAM_USERID, userId);
            bindInfoObj.put(PARAM_CHANNELID, channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onUnbind(Context context, int errorCode, String requestId) {
        L.v(TAG, "onUnbind...");
    }

    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        L.v(TAG, "onSetTags...");
    }

    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        L.v(TAG, "onDelTags...");
    }

    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        L.v(TAG, "onListTags...");
    }

    public void onMessage(Context context, String message, String customContentString) {
        L.v(TAG, "onMessage..., message:" + message + "customContentString:" + customContentString);
        try {
            // The whole message string, not customContentString, becomes the payload here.
            callback(MESSAGE, mCallbackContext, true, getMessage(message));
        } catch (JSONException e) {
            L.e(TAG, "", e);
            callback(ERROR, mCallbackContext, true, getErrJson(e.getMessage()));
        }
    }

    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        L.v(TAG, "onNotificationClicked" + " title:" + title + ", description:" + description + ", customContentString:" + customContentString);
        try {
            // Clicks and arrivals carry customContentString as the payload; for notifications
            // built by BaiduPushReceiver that is the full message JSON.
            callback(NOTIFICATION_CLICK, mCallbackContext, true, getMessage(customContentString));
        } catch (JSONException e) {
            L.e(TAG, "", e);
            callback(ERROR, mCallbackContext, true, getErrJson(e.getMessage()));
        }
    }

    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        L.v(TAG, "onNotificationArrived" + " title:" + title + ", description:" + description + ", customContentString:" + customContentString);
        try {
            callback(NOTIFICATION_ARRIVE, mCallbackContext, true, getMessage(customContentString));
        } catch (JSONException e) {
            L.e(TAG, "", e);
            callback(ERROR, mCallbackContext, true, getErrJson(e.getMessage()));
        }
    }


    /**
     * Wraps the raw string under the custom key without parsing it; with a null string org.json
     * drops the key, and the object is empty.
     */
    private JSONObject getMessage(String customContentString) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(PARAM_CUSTOM_JSON, customContentString);
        return obj;
    }

}
