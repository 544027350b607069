/*
 * Cordova plugin that starts Baidu push and relays its events to the page. initialize registers
 * the plugin on the default EventBus and starts push work with a key read from resources.
 * NotifyEvent and BindInfo messages then arrive on the main thread through the Subscribe methods.
 * The page must call addEventListener first, because events that arrive before a listener callback
 * is stored are dropped. Bind info is only cached, and getBindInfo returns it.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.entity.NotifyEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Baidu Push
 */
public class MBDPush extends BaseCordovaPlugin {

    private CallbackContextWrapper eventContextCallback;

    private AppPrefs appPrefs;
    private BindInfo bindInfo;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        EventBus.getDefault().register(this);

        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);

        //百度推送sdk启动
        String apiKey = ResFinder.string(activity, "baidu_push_api_key");
        // The resource holds either one key or four colon-separated keys. With four,
        // BuildEnv.index() picks one; for example, "a:b:c:d" gives the entry at that index. Any
        // other count, such as two parts, leaves the key empty.
        String[] keys = apiKey.split(":");
        apiKey = "";
        if (keys.length == 1) {
            apiKey = keys[0];
        } else if (keys.length == 4) {
            apiKey = keys[BuildEnv.index()];
        }
        PushManager.startWork(cordova.getActivity(),
                0,
                apiKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initialize, so the bus stops delivering events to this
        // destroyed instance.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        Action action;
        try {
            // Action names not in the enum make onExecute return false; known actions always
            // return true.
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (action) {
            case addEventListener:
                // A later addEventListener replaces the stored callback, so only the most recent
                // listener receives events.
                eventContextCallback = contextCallback;
                String pushData = appPrefs.getPushData();
                // Push data saved from a notification intent is sent once with code 2, the same
                // code as a clicked notification. It is then cleared, so a second registration
                // does not resend it.
                if (!TextUtils.isEmpty(pushData)) {
                    eventContextCallback.success(true, 2, pushData);
                    appPrefs.setPushData("");
                }
                break;
            case getBindInfo:
                // Returns whatever BindInfo was last posted on the bus, serialized by GsonInit.
                contextCallback.success(GsonInit.toJson(bindInfo));
                break;
            default:
                break;
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyEvent(NotifyEvent event) {
        if (eventContextCallback == null || event == null) return;
        // Codes sent to the page are 1 for received, 3 for transparent and 2 for clicked; errors
        // go through error with code 4.
        switch (event.type) {
            case RECEIVE:
                eventContextCallback.success(true, 1, event.content);
                break;
            case TRANSPARENT:
                eventContextCallback.success(true, 3, event.content);
                break;
            case CLICKED:
                eventContextCallback.success(true, 2, event.content);
                break;
            case ERROR:
                eventContextCallback.error(4, event.content, true);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindInfo(BindInfo info) {
        this.bindInfo = info;
    }

    /**
     * Plain bean that travels on the EventBus and is turned into JSON by getBindInfo.
     */
    public static class BindInfo {
        private int errorCode;
        private String appId;
        private String userId;
        private String channelId;
        private String requestId;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
    }

    enum Action {
        addEventListener, getBindInfo
    }
}
