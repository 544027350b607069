/*
 * Routes each Cordova action to the first public method, inherited ones included, whose @Action
 * value equals the action name, calling it with the args and callback context. A JSONException
 * thrown by the handler comes back unwrapped; any other exception comes back inside a
 * RuntimeException.
 */
package com.zalrevio.core;

import com.zalrevio.core.annotation.Action;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dispatches each action to the public method marked {@code @Action("name")}.
 */
public abstract class BaseCordovaPlugin extends MCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation == null || !annotation.value().equals(action)) continue;
            try {
                // The handler must take exactly (JSONArray, CallbackContext); any other signature
                // throws IllegalArgumentException, which is not caught here.
                method.invoke(this, args, callbackContext);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof JSONException) throw (JSONException) e.getCause();
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        // False tells Cordova that no method claims the action.
        return false;
    }
}
