/*
 * Stores the callback context of the latest execute in a field, then calls the two-argument
 * onExecute, which subclasses implement and which reads the context back through
 * getCallbackContext.
 */
package com.zalrevio.core;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plugin whose actions read their callback through getCallbackContext().
 */
public abstract class MResultCordovaPlugin extends MCordovaPlugin {
    private CallbackContext callbackContext;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException, MArgumentException {
        // Overwritten on each call, so a handler that answers later reads the context of whichever
        // action ran last.
        this.callbackContext = callbackContext;
        return onExecute(action, args);
    }

    public abstract boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException;

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }
}
