/*
 * Serializes objects to JSON through one shared Gson instance, which is thread-safe.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

public final class GsonInit {
    private static final Gson GSON = new Gson();

    private GsonInit() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
