/*
 * Looks up resources by name through ResourceUtils, falling back to false or an empty string where
 * no id is found.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zalrevio.core.util.ResourceUtils;

/**
 * Resource values by name, on ResourceUtils' ids.
 */
public final class ResFinder {
    private ResFinder() {
    }

    public static boolean bool(Context context, String name) {
        int id = ResourceUtils.getId(context, "bool", name);
        // An id of 0 means the name was not found, and the && keeps getBoolean from being called
        // with it.
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static String string(Context context, String name) {
        int id = ResourceUtils.string(context, name);
        // A missing name yields an empty result rather than a resource exception.
        return id == 0 ? "" : context.getString(id);
    }

    public static int layoutId(Context context, String name) {
        return ResourceUtils.layout(context, name);
    }

    public static View findViewById(Activity activity, String name) {
        // Unlike bool and string, this passes the id on without checking for 0.
        return activity.findViewById(ResourceUtils.id(activity, name));
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
