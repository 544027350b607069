/*
 * Cordova plugin that records user events with the TalkingData TCAgent. pluginInitialize picks the
 * API key and initializes the agent with the channel id from resources. It also turns on reporting
 * of uncaught exceptions. execute then turns each track call into an onEvent.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.utils.BuildEnv;
import com.zalrevio.core.utils.ResFinder;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户分析TalkingData (cordova)
 */

public class MTalkingData extends MCordovaPlugin {
    private final static String TAG = "MTalkingData";
    private static final String ACTION_TRACK = "track";

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        L.d(TAG, "用户分析初始化");
        String key = ResFinder.string(getContext(), "talkingdata_api_key");
        // Accepts one part, or four colon-separated parts with BuildEnv.index() choosing among
        // them. With two or three parts, key keeps the whole unsplit string.
        String[] keys = key.split(":");
        if (keys.length == 1) {
            key = keys[0];
        } else if (keys.length == 4) {
            key = keys[BuildEnv.index()];
        }
        TCAgent.init(cordova.getActivity(), key, ResFinder.string(getContext(), "channelId"));
        TCAgent.setReportUncaughtExceptions(true);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only "track" is handled; it answers OK once the event is recorded.
        if (ACTION_TRACK.equals(action)) {
            L.d(TAG, "记录用户行为" + args.toString());

            final String eventID = args.getString(0);
            final String eventLabel = args.getString(1);
            // All three arguments must be present, or getString throws. An empty third argument
            // sends the event without parameters.
            final String eventParam = args.getString(2);
            if (!TextUtils.isEmpty(eventParam)) {
                Map<String, Object> eventData = toMap(eventParam);
                TCAgent.onEvent(cordova.getActivity().getApplicationContext(), eventID, eventLabel, eventData);
            } else {
                TCAgent.onEvent(cordova.getActivity().getApplicationContext(), eventID, eventLabel);
            }
            success(callbackContext);
            return true;
        }
        return false;
    }

    private Map<String, Object> toMap(String jsonStr) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Example: {"a":1,"b":"x"} gives a=1 and b="x", and nested objects or arrays are
            // stored as they are. Text that is not a JSON object logs the error and yields an
            // empty map, and the event is still sent with it.
            JSONObject eventParamObj = new JSONObject(jsonStr);
            Iterator iterator = eventParamObj.keys();
            String key;
            Object value;
            // 遍历JSONObject
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                value = eventParamObj.get(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
