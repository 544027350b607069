/*
 * A plugin base that stores the host Activity at initialize and hands subclasses each action with
 * its callback context wrapped in a CallbackContextWrapper.
 */
package com.zalrevio.core.base;

import android.app.Activity;

import com.zalrevio.core.MCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plugin that answers through a CallbackContextWrapper.
 */
public abstract class BaseCordovaPlugin extends MCordovaPlugin {
    protected Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Null until Cordova calls initialize.
        activity = cordova.getActivity();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A new wrapper per call, so each action answers through its own callback context.
        return onExecute(action, args, new CallbackContextWrapper(callbackContext));
    }

    protected abstract boolean onExecute(String action, JSONArray args, CallbackContextWrapper callbackContext)
            throws JSONException;
}
