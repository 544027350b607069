/*
 * Lets JavaScript open a web page in a separate WebviewActivity and hear back on the same callback
 * both when it opens and when that activity signals closing. initialize stores the instance in a
 * static field and registers a local broadcast receiver for ACTION_CLOSE, and onDestroy
 * unregisters it. onExecute validates the "open" options and forwards them to the activity. It
 * then reports OPEN_CODE, and the receiver later reports CLOSE_CODE.
 */
package com.zalrevio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.plugin.webview.WebviewActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView Plugin
 */
public class MWebview extends MResultCordovaPlugin {

    private static final String ACTION_OPEN = "open";
    /**
     * Public, unlike ACTION_OPEN; the receiver registered in initialize reacts only to a local
     * broadcast with this action string.
     */
    public final static String ACTION_CLOSE = "webview.close";

    private static final String TAG = "MWebView";

    /**
     * Overwritten by each initialize call, so it holds the most recently initialized instance.
     */
    public static MWebview mMWebview; //内部的activity关闭后回调使用。

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mMWebview=this;
        //注册自己的广播接收者
        mMyReceiver = new MyReceiver();
        //动态注册本地广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE);
        // Only broadcasts sent through this same LocalBroadcastManager reach the receiver;
        // onDestroy must unregister this exact instance.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMyReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMyReceiver);
    }

    /**
     * Null until initialize runs; onDestroy relies on it being set.
     */
    private MyReceiver mMyReceiver;

    /**
     * Passed to callback so JavaScript can tell the open event (1) from the close event (2) on one
     * callback context.
     */
    private static final int OPEN_CODE  = 1;
    private static final int CLOSE_CODE = 2;

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        boolean result = true;

        if (ACTION_OPEN.equals(action)) {
            // Throws JSONException out of onExecute when args is empty or its first element is not
            // an object.
            JSONObject json = args.getJSONObject(0);

            String url = json.getString("url"); // could be contain ?, &, #, ...

            // When "share" is present, its webpageUrl and title are checked, then "url" as without
            // it. An empty webpageUrl passes, and the title is required. getString throws
            // JSONException if "title" is missing.
            JSONObject share = json.optJSONObject("share");
            if (share != null) {
                String webpageUrl = share.optString("webpageUrl");
                if (!TextUtils.isEmpty(webpageUrl) && !webpageUrl.startsWith("http")) {
                    error(getCallbackContext(), "网页或分享链接地址不合法");
                    // result stays true, so the action counts as handled even though the error
                    // went to the callback.
                    return result;
                } else if (TextUtils.isEmpty(share.getString("title"))) {
                    error(getCallbackContext(), "分享标题不能为空");
                    return result;
                }
            }
            // Checked after share, so a share problem is reported before a bad url.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                error(getCallbackContext(), "网页或分享链接地址不合法或分享标题不能为空");
                return result;
            }

            Intent loadUrl = new Intent(cordova.getActivity(), WebviewActivity.class);
            // The whole options object, share included, goes to the activity as one string extra
            // under "param".
            loadUrl.putExtra("param", json.toString());
            cordova.getActivity().startActivity(loadUrl);
            // Sent right after startActivity is called, not after the page loads.
            callback(OPEN_CODE, getCallbackContext(), true);
        }
        else {
            result = false;
        }

        return result;
    }

    class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CLOSE)){
                // Uses whatever callback context the base class holds when the broadcast arrives.
                callback(CLOSE_CODE, getCallbackContext(), false);
            }
        }
    }
}
