/*
 * Wraps Cordova's execute so that an MArgumentException from a subclass's onExecute becomes an
 * error result carrying its message, and builds the results the plugins send. success, error and
 * callback all end in callbackResult, which drops the result when the callback context is null.
 * result maps a Java value to the matching PluginResult constructor, codeResult packs a code and
 * values into a JSON array, and getErrJson builds the error object.
 */
package com.zalrevio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the plugins. Results reach the page in one format:
 * success(...) sends the value itself, error(...) sends {"code", "message"}, and
 * callback(code, ...) sends [code, data...] as a success that may keep the callback.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private Handler uiHandler;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            L.e(TAG, "参数不合法", e);
            // Sent with code 0, as {"code":0,"message":...}.
            error(callbackContext, e.getMessage());
            // True marks the action as handled, so the page gets the error result rather than an
            // unknown-action failure.
            return true;
        }
    }

    /**
     * Handles one action; false when the action is unknown.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException {
        return false;
    }

    public Context getContext() {
        // The host Activity serves as the Context, and it is there only once Cordova has set the
        // cordova field.
        return cordova.getActivity();
    }

    public Handler getUiHandler() {
        // Made on first use; whatever is posted to it runs on the main thread.
        if (uiHandler == null) uiHandler = new Handler(Looper.getMainLooper());
        return uiHandler;
    }

    public void success(CallbackContext callbackContext) {
        callbackResult(callbackContext, new PluginResult(PluginResult.Status.OK));
    }

    public void success(CallbackContext callbackContext, Object data) {
        callbackResult(callbackContext, result(PluginResult.Status.OK, data));
    }

    public void error(CallbackContext callbackContext, String msg) {
        error(callbackContext, 0, msg);
    }

    public void error(CallbackContext callbackContext, int code, String msg) {
        callbackResult(callbackContext, new PluginResult(PluginResult.Status.ERROR, getErrJson(code, msg)));
    }

    public void callback(int code, CallbackContext callbackContext, boolean keepCallback, Object... data) {
        callbackResult(callbackContext, codeResult(PluginResult.Status.OK, keepCallback, code, data));
    }

    public void callbackResult(CallbackContext callbackContext, PluginResult result) {
        // A null callback context drops the result without any error.
        if (callbackContext != null) callbackContext.sendPluginResult(result);
    }

    public static JSONObject getErrJson(String msg) {
        return getErrJson(0, msg);
    }

    public static JSONObject getErrJson(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", msg);
        } catch (JSONException e) {
            // On failure the object is logged and returned with whatever fields were put before.
            L.e("MCordovaPlugin", "getErrJson", e);
        }
        return json;
    }

    /**
     * [code, data...] with the given status and keepCallback.
     */
    public static PluginResult codeResult(PluginResult.Status status, boolean keepCallback, int code, Object... data) {
        JSONArray array = new JSONArray().put(code);
        for (Object item : data) {
            // Null becomes JSON null so later values keep their place: code 2 with data ("a",
            // null) gives [2,"a",null].
            array.put(item == null ? JSONObject.NULL : item);
        }
        PluginResult result = new PluginResult(status, array);
        // With keepCallback true the same JavaScript callback can receive later results.
        result.setKeepCallback(keepCallback);
        return result;
    }

    public static PluginResult result(PluginResult.Status status, Object data) {
        // Null sends the status with no payload.
        if (data == null) return new PluginResult(status);
        if (data instanceof JSONObject) return new PluginResult(status, (JSONObject) data);
        if (data instanceof JSONArray) return new PluginResult(status, (JSONArray) data);
        if (data instanceof Boolean) return new PluginResult(status, (Boolean) data);
        if (data instanceof Integer) return new PluginResult(status, (Integer) data);
        // Integer keeps its int value; any other Number, such as Long or Double, is sent as a
        // float, so the Long 123456789 arrives as 1.23456792E8.
        if (data instanceof Number) return new PluginResult(status, ((Number) data).floatValue());
        // Any other object is sent as its toString text.
        return new PluginResult(status, data.toString());
    }
}
