/*
 * A Cordova plugin that opens ImageBrowserActivity and relays its local broadcasts to the page.
 * open parses the media list and options and stores the options in GlobalImageBrowserParams. It
 * also registers one receiver for the browser's actions and keeps the callback, so each broadcast
 * becomes a kept OK or ERROR result on it. updateHeadState sends a head-state broadcast that the
 * activity routes to the video page at that position. When the activity returns, the receiver is
 * removed and the callback ends with a final success.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.FileUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Opens the image and video browser. "open" takes [media, position, options]: media is a list of
 * {imgUrl, videoUrl, description, downloadPath, showHeadProgress}, options
 * {saveOnLongPress, toolbar: {showChange, savePhotoOptions}}. The callback stays open and hands the
 * page each broadcast of the browser (OK {"action", extras...}; errors as ERROR {"code",
 * "message"}) until the browser closes (OK). "updateHeadState" [position, isShow, downloadPath]
 * answers save.before once the page has downloaded the video.
 */
public class MImageBrowser extends MCordovaPlugin {

    /**
     * Package-private because ImageBrowserActivity registers for it; it flows toward the browser,
     * so it is not among the relayed ACTIONS.
     */
    static final String ACTION_HEAD_STATE = "com.zalrevio.image.head";
    private static final String ACTION_ERROR = "com.zalrevio.image.error";
    private static final String[] ACTIONS = {"com.zalrevio.image.exchange", ACTION_ERROR,
            "com.zalrevio.image.save.before", "com.zalrevio.image.save"};

    /**
     * Holds the callback of the latest open, and is null after the browser returns.
     */
    private CallbackContext browserCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PluginResult result;
            // Error broadcasts carry errorCode and errorMsg extras; a missing code becomes 0.
            if (ACTION_ERROR.equals(intent.getAction())) {
                result = new PluginResult(PluginResult.Status.ERROR,
                        getErrJson(intent.getIntExtra("errorCode", 0), intent.getStringExtra("errorMsg")));
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("action", intent.getAction());
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // wrap turns each extra into a JSON value, for example an int into a
                        // number. A value it cannot wrap gives null, and putting null leaves that
                        // key out.
                        for (String key : extras.keySet()) json.put(key, JSONObject.wrap(extras.get(key)));
                    }
                } catch (JSONException e) {
                    // A broadcast whose extras cannot be turned into JSON is dropped, not
                    // reported.
                    return;
                }
                result = new PluginResult(PluginResult.Status.OK, json);
            }
            // Keeping the callback lets later broadcasts and the final success reach the same
            // call.
            result.setKeepCallback(true);
            callbackResult(browserCallback, result);
        }
    };

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("open".equals(action)) {
            open(args, callbackContext);
            return true;
        }
        if ("updateHeadState".equals(action)) {
            // Takes position and isShow from the arguments; a missing downloadPath falls back to
            // optString's default.
            Intent intent = new Intent(ACTION_HEAD_STATE).putExtra("position", args.getInt(0))
                    .putExtra("isShow", args.getBoolean(1)).putExtra("downloadPath", args.optString(2));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            success(callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    private void open(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONArray media = args.getJSONArray(0);
        ArrayList<MediaObj> list = new ArrayList<>();
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.getJSONObject(i);
            MediaObj mediaObj = new MediaObj();
            mediaObj.setImgUrl(localOrRemote(item.optString("imgUrl")));
            mediaObj.setVideoUrl(localOrRemote(item.optString("videoUrl")));
            mediaObj.setDescription(item.optString("description"));
            mediaObj.setDownloadPath(item.optString("downloadPath"));
            mediaObj.setShowHeadProgress(item.optBoolean("showHeadProgress"));
            list.add(mediaObj);
        }
        JSONObject options = args.optJSONObject(2);
        // Missing options mean no long-press save and no toolbar params.
        options = options == null ? new JSONObject() : options;
        GlobalImageBrowserParams params = GlobalImageBrowserParams.getInstance();
        params.setSaveOnlongPress(options.optBoolean("saveOnLongPress"));
        JSONObject toolbar = options.optJSONObject("toolbar");
        GlobalImageBrowserParams.ToolbarParams toolbarParams = null;
        if (toolbar != null) {
            JSONArray choices = toolbar.optJSONArray("savePhotoOptions");
            // Without savePhotoOptions the array is empty; for example, [1, 2] gives {1, 2}.
            int[] savePhotoOptions = new int[choices == null ? 0 : choices.length()];
            for (int i = 0; i < savePhotoOptions.length; i++) savePhotoOptions[i] = choices.getInt(i);
            // showChange defaults to true when the toolbar object omits it.
            toolbarParams = new GlobalImageBrowserParams.ToolbarParams(toolbar.optBoolean("showChange", true), savePhotoOptions);
        }
        // This is set even when null, so a previous open's toolbar settings do not carry over.
        params.setToolbarParams(toolbarParams);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getContext());
        // Unregistering first keeps a second open from registering the receiver twice and getting
        // each broadcast twice.
        broadcasts.unregisterReceiver(mReceiver);
        IntentFilter filter = new IntentFilter();
        for (String name : ACTIONS) filter.addAction(name);
        broadcasts.registerReceiver(mReceiver, filter);
        // A new open replaces the callback, so broadcasts go only to the latest caller.
        browserCallback = callbackContext;

        Intent intent = new Intent(getContext(), ImageBrowserActivity.class)
                .putExtra("mediaList", list).putExtra("position", args.optInt(1));
        // Passing this plugin routes the activity's return to its onActivityResult.
        cordova.startActivityForResult(this, intent, 0);
    }

    /** Local paths as absolute ones (file:// and relative paths resolved), URLs as given. */
    private static String localOrRemote(String url) {
        // Anything starting with http, https included, is kept as a URL; other paths, such as
        // www/a.png, go through FileUtils.getAbsolutePath.
        return TextUtils.isEmpty(url) || url.startsWith("http") ? url : FileUtils.getAbsolutePath(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Runs for any result code, including a back press, and ends the callback with a success
        // that is not kept.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        success(browserCallback);
        browserCallback = null;
    }

    /** One page of the browser: a video when videoUrl is set (imgUrl its thumbnail), else an image. */
    public static class MediaObj implements Serializable {
        private String imgUrl;
        private String videoUrl;
        private String description;
        private String downloadPath;
        private boolean showHeadProgress;

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public boolean isShowHeadProgress() {
            return showHeadProgress;
        }

        public void setShowHeadProgress(boolean showHeadProgress) {
            this.showHeadProgress = showHeadProgress;
        }
    }
}
