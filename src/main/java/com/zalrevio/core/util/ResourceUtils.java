/*
 * Looks up resource ids by type and name through getIdentifier in the given context's package; the
 * forms without a context use the Application from MApplication.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.MApplication;

/**
 * Resource ids by name, in the given context or the app's; 0 when there is none.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int getId(Context context, String type, String name) {
        // Returns 0 when nothing matches; for example drawable(ctx, "icon") asks for name "icon"
        // of type "drawable" in ctx's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int string(Context context, String name) {
        return getId(context, "string", name);
    }

    public static int layout(Context context, String name) {
        return getId(context, "layout", name);
    }

    public static int id(Context context, String name) {
        return getId(context, "id", name);
    }

    public static int drawable(Context context, String name) {
        return getId(context, "drawable", name);
    }

    public static int layout(String name) {
        // MApplication.getApplication is null before attachBaseContext, so these forms fail with a
        // NullPointerException before then.
        return layout(MApplication.getApplication(), name);
    }

    public static int id(String name) {
        return id(MApplication.getApplication(), name);
    }

    public static int drawable(String name) {
        return drawable(MApplication.getApplication(), name);
    }
}
