/*
 * Reads and writes values in the private SharedPreferences file "m_prefs", reached through the
 * application context.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file.
 */
public final class PrefsUtils {
    private static final String NAME = "m_prefs";

    private PrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // Whatever context is passed, the same file is used through the application context, so no
        // Activity is kept.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key gives "", not null.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key gives false.
        return prefs(context).getBoolean(key, false);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
