/*
 * Holds one Cordova CallbackContext and sends results to it, building payloads with
 * MCordovaPlugin's static result, codeResult and getErrJson. It wraps the context rather than
 * extending CallbackContext.
 */
package com.zalrevio.core.base;

import com.zalrevio.core.MCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * A CallbackContext that answers in MCordovaPlugin's result format.
 */
public class CallbackContextWrapper {
    private final CallbackContext callbackContext;

    public CallbackContextWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void success() {
        // There is no null check here, unlike MCordovaPlugin.callbackResult, so the wrapped
        // context must not be null.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(JSONObject data) {
        // Through result, a null object sends OK with no payload.
        callbackContext.sendPluginResult(MCordovaPlugin.result(PluginResult.Status.OK, data));
    }

    public void success(String data) {
        callbackContext.sendPluginResult(MCordovaPlugin.result(PluginResult.Status.OK, data));
    }

    public void success(boolean keepCallback, int code, Object data) {
        // The data is a single element after the code: (false, 1, null) sends [1,null].
        callbackContext.sendPluginResult(MCordovaPlugin.codeResult(PluginResult.Status.OK, keepCallback, code, data));
    }

    public void error(String msg) {
        // Code 0, as {"code":0,"message":msg}.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, MCordovaPlugin.getErrJson(msg)));
    }

    public void error(JSONObject data) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, data));
    }

    public void error(int code, Object data, boolean keepCallback) {
        // With keepCallback true the page's error callback can fire again for the same call.
        callbackContext.sendPluginResult(MCordovaPlugin.codeResult(PluginResult.Status.ERROR, keepCallback, code, data));
    }
}
