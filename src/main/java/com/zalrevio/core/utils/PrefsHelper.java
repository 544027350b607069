/*
 * Caches one instance per class and creates it lazily through its no-argument constructor;
 * synchronized access keeps two threads from creating two instances of the same class.
 */
package com.zalrevio.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per prefs class, made on first use.
 */
public final class PrefsHelper {
    private static final Map<Class<?>, Object> PREFS = new HashMap<>();

    private PrefsHelper() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getPrefs(Class<T> clazz) {
        Object prefs = PREFS.get(clazz);
        if (prefs == null) {
            try {
                // This needs an accessible no-argument constructor; otherwise the failure is
                // rethrown with the class name.
                prefs = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException(clazz.getName(), e);
            }
            PREFS.put(clazz, prefs);
        }
        return (T) prefs;
    }
}
